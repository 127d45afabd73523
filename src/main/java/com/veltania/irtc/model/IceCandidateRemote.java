/*
 * Pairs an Ice candidate with the Peer it came from.
 */
package com.veltania.irtc.model;

public class IceCandidateRemote {
    public Peer from;
    public Ice candidate;

    public IceCandidateRemote(Peer from, Ice candidate) {
        this.from = from;
        this.candidate = candidate;
    }
}
