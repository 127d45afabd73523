/*
 * Checks that CaptureConfig gives a portrait size (width below height), a pixel count of width
 * times height and the rate's frame count, for two resolution and rate pairs.
 */
package com.veltania.irtc;

import static org.junit.Assert.assertEquals;

import com.veltania.irtc.model.CaptureConfig;

import org.junit.Test;

public class CaptureConfigTest {

    @Test
    public void mapsEachResolutionToAPortraitSizeAndOnlyFps30ToThirtyFrames() {
        CaptureConfig p480 = new CaptureConfig(CKManager.Resolution.P480, CKManager.Rate.FPS15);
        // 480 times 640 is 307200.
        assertEquals("480x640 307200 15", p480.width + "x" + p480.height + " " + p480.pixelCount + " " + p480.fps);
        CaptureConfig p360 = new CaptureConfig(CKManager.Resolution.P360, CKManager.Rate.FPS30);
        assertEquals("360x480 172800 30", p360.width + "x" + p360.height + " " + p360.pixelCount + " " + p360.fps);
    }
}
