/*
 * Pairs an Sdp with a to string.
 */
package com.veltania.irtc.model;

public class SdpLocal {
    public String to;
    public Sdp sdp;

    public SdpLocal(String to, Sdp sdp) {
        this.to = to;
        this.sdp = sdp;
    }
}
