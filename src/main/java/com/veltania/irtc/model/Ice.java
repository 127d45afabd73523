/*
 * One ICE candidate's line, media id, m-line index and server URL, all set together by the
 * constructor.
 */
package com.veltania.irtc.model;

public class Ice {
    public String candidate;
    public String sdpMid;
    public int sdpMLineIndex;
    public String serverUrl;

    public Ice(String candidate, String sdpMid, int sdpMLineIndex, String serverUrl) {
        this.candidate = candidate;
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.serverUrl = serverUrl;
    }
}
