/*
 * Turns a resolution and rate choice into capture width, height, fps and pixel count, width being
 * the shorter side.
 */
package com.veltania.irtc.model;

import com.veltania.irtc.CKManager;

public class CaptureConfig {
    public int width;
    public int height;
    public int fps;
    public int pixelCount;

    public CaptureConfig(CKManager.Resolution resolution, CKManager.Rate rate) {
        // Only FPS30 gives 30; any other rate, even null, gives 15.
        fps = rate == CKManager.Rate.FPS30 ? 30 : 15;
        switch (resolution) {
            case P480:
                width = 480;
                height = 640;
                pixelCount = 480*640;
                break;
            case P720:
                width = 720;
                height = 1280;
                pixelCount = 720*1280;
                break;
            // Other resolutions get 360 by 480.
            default:
                width = 360;
                height = 480;
                pixelCount = 360*480;
                break;
        }
    }


}
