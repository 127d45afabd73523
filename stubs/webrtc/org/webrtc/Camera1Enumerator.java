package org.webrtc;

import android.hardware.Camera;

import java.util.Arrays;

/**
 * Stand-in for the WebRTC engine's Camera1Enumerator (the camera is not rebuilt here): it lists the
 * host's cameras through android.hardware.Camera.
 */
public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int index = 0; index < names.length; index++) {
            names[index] = "Camera " + index + ", Facing " + (facing(index) == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(Arrays.asList(getDeviceNames()).indexOf(deviceName)) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(Arrays.asList(getDeviceNames()).indexOf(deviceName)) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Unlike WebRTC's Camera1Enumerator, this drops the events handler and the constructor's
     * captureToTexture flag instead of passing them to the capturer.
     */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, this);
    }

    private static int facing(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing;
    }
}
