/*
 * Session description text with its type string.
 */
package com.veltania.irtc.model;

public class Sdp {
    public String type;
    public String sdp;

    public Sdp(String type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
