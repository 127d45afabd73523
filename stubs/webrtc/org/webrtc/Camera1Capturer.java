package org.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the WebRTC engine's Camera1Capturer (the camera is not rebuilt here): it keeps the
 * device it captures from and logs the format it is started with and each switch.
 */
public class Camera1Capturer implements CameraVideoCapturer {
    private static final String TAG = "Camera1Capturer";
    private final CameraEnumerator enumerator;
    private String deviceName;

    Camera1Capturer(String deviceName, CameraEnumerator enumerator) {
        this.deviceName = deviceName;
        this.enumerator = enumerator;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        Log.d(TAG, "startCapture: " + deviceName + " " + width + "x" + height + "@" + framerate);
    }

    @Override
    public void stopCapture() {
        Log.d(TAG, "stopCapture: " + deviceName);
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Moves to the next camera in the enumerator's list.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        List<String> names = Arrays.asList(enumerator.getDeviceNames());
        switchCamera(switchEventsHandler, names.get((names.indexOf(deviceName) + 1) % names.size()));
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        deviceName = cameraName;
        Log.d(TAG, "switchCamera: " + cameraName);
    }
}
