/*
 * Pairs an Ice candidate with a to string, both set by the constructor.
 */
package com.veltania.irtc.model;

public class IceCandidateLocal {
    public String to;
    public Ice candidate;

    public IceCandidateLocal(String to, Ice candidate) {
        this.to = to;
        this.candidate = candidate;
    }
}
