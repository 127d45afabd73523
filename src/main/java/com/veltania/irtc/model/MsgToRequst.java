/*
 * Carries only a to string, set by the constructor.
 */
package com.veltania.irtc.model;

public class MsgToRequst {
    public String to;

    public MsgToRequst(String to) {
        this.to = to;
    }
}
