/*
 * servers() is called from each setUp, and because it empties both message lists, every test sees
 * only the messages it caused. await() is the shared wait: it idles the main looper and sleeps 10
 * ms between checks. Events writes each callback as a kind word and its value, for example "error
 * ERR_CAMERA_NOT_AUTHORIZED", and the tests match these strings exactly.
 */
package com.veltania.irtc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.veltania.irtc.model.RoomData;
import com.veltania.irtc.stubs.StubServers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

/**
 * What the tests share: the stub servers with both URL settings pointed at them, a host with both
 * permissions and a front and a back camera, and an observer that records each event.
 */
final class CallRig {

    static StubServers servers() throws IOException {
        StubServers servers = StubServers.start();
        CKLogReport.logServerUrl = servers.logUrl();
        CKSignalingClient.signalServerUrl = servers.signalUrl();
        servers.logMessages.clear();
        servers.signalMessages.clear();
        return servers;
    }

    static void grantAndAddCameras() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    static CKManager manager(String token, Events events) {
        Application app = RuntimeEnvironment.getApplication();
        // The token also serves as the room name, so managers built with the same token are placed
        // in one room.
        return new CKManager(token, new RoomData(token, "user", "test"), CKManager.Resolution.P720, CKManager.Rate.FPS30,
                new SurfaceViewRenderer(app), new SurfaceViewRenderer(app), app, events);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds in nanoseconds, measured on the monotonic clock.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs the tasks posted to the main looper, which lets callbacks and scheduled
            // work happen while the test waits; a plain sleep would leave them queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static final class Events implements CKManager.CKManagerObserver {
        /**
         * Synchronized so that adds and reads from different threads do not conflict; it is a list
         * so that repeated events can be counted.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void signalingConnectStatusChanged(boolean isConnected) {
            seen.add("signaling " + isConnected);
        }

        @Override
        public void peerConnectStatusChanged(PeerConnection.PeerConnectionState newState) {
            seen.add("peer " + newState);
        }

        @Override
        public void remotePeerRoomEvent(CKManager.PeerRoomEvent event) {
            seen.add("room " + event);
        }

        @Override
        public void onPeerMetaUpdate(CKManager.peerMetaUpdateEvent event) {
            seen.add("meta " + event);
        }

        @Override
        public void onErrorEvent(CKErrorType errorType) {
            seen.add("error " + errorType);
        }

        long count(String event) {
            // Streaming over a synchronized list needs the list's own lock held for the whole
            // pass.
            synchronized (seen) {
                return seen.stream().filter(event::equals).count();
            }
        }

        boolean has(String event) {
            return count(event) > 0;
        }
    }
}
