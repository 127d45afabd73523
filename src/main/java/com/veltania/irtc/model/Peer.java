/*
 * Plain data for a peer: an id, a Meta and an int since value.
 */
package com.veltania.irtc.model;

public class Peer {
    public String id;
    public Meta meta;
    public int since;
}
