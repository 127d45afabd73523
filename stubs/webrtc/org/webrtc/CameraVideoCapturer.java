package org.webrtc;

/**
 * Stand-in for the WebRTC engine's CameraVideoCapturer (the camera is not rebuilt here).
 */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
