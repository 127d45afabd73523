/*
 * Wraps a Media value as the metadata held by Peer and JoinRoomRequest.
 */
package com.veltania.irtc.model;

public class Meta {
    public Media media;
    public Meta(Media media) {
        this.media = media;
    }
}
