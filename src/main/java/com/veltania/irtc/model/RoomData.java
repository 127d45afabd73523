/*
 * Room, user id and env strings; the constructor takes room before userId.
 */
package com.veltania.irtc.model;

public class RoomData {
    public String userId;
    public String room;
    public String env;

    public RoomData(String room, String userId, String env) {
        this.room = room;
        this.userId = userId;
        this.env = env;
    }
}
