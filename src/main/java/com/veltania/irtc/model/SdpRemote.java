/*
 * Pairs an Sdp with the Peer it came from.
 */
package com.veltania.irtc.model;

public class SdpRemote {
    public Peer from;
    public Sdp sdp;

    public SdpRemote(Peer from, Sdp sdp) {
        this.from = from;
        this.sdp = sdp;
    }
}
