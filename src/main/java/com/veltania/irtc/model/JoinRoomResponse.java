/*
 * Response data holding a list of IceServer entries and a Channel.
 */
package com.veltania.irtc.model;

import java.util.List;

public class JoinRoomResponse {
    public List<IceServer> iceServers;
    public Channel channel;
}
