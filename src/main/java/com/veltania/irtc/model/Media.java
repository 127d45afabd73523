/*
 * Audio, video and screen flags; the constructor takes video before audio.
 */
package com.veltania.irtc.model;

public class Media {
    public boolean audio;
    public boolean video;
    public boolean screen;

    public Media(boolean video, boolean audio, boolean screen) {
        this.video = video;
        this.audio = audio;
        this.screen = screen;
    }
}
