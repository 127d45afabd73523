/*
 * Carries a room name and a Meta for a join request.
 */
package com.veltania.irtc.model;

public class JoinRoomRequest {
    public Meta meta;
    public String name;

    public JoinRoomRequest(String name, Meta meta) {
        this.name = name;
        this.meta = meta;
    }
}
