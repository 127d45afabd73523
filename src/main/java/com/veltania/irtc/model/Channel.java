/*
 * Plain data for a named channel, its peers, and since and transaction values.
 */
package com.veltania.irtc.model;

import java.util.List;

public class Channel {
    public String name;
    public List<Peer> peers;
    public int since;
    public String transaction;
}
