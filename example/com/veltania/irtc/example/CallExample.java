/*
 * Runs a two-party call end to end under Robolectric, as an app would drive it. It grants both
 * permissions, registers a front and a back camera, points the two static URL settings at the stub
 * servers, and then builds two managers in one room. Each manager's observer records its callbacks
 * in the shared events set as "name event" strings. runUntil pumps the main looper until the
 * expected strings appear, so each step waits for the previous one: both peers connected, then
 * alice muted as seen by bob, then alice released as seen by bob, then bob released.
 */
package com.veltania.irtc.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.veltania.irtc.CKErrorType;
import com.veltania.irtc.CKLogReport;
import com.veltania.irtc.CKManager;
import com.veltania.irtc.CKSignalingClient;
import com.veltania.irtc.model.RoomData;
import com.veltania.irtc.stubs.StubServers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

/**
 * An app's part in a call between two managers on this machine, run under Robolectric:
 * mvn test -Dtest=CallExample
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    /**
     * Observers add to this while runUntil conditions read it, so it is synchronized. Because it
     * is a set, an event that happens twice is kept once, so the conditions can test only whether
     * an event happened, not how often.
     */
    private final Set<String> events = Collections.synchronizedSet(new HashSet<>());

    @Test
    public void call() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both grants must be in place before the managers are built; CKManagerTest shows that a
        // manager otherwise reports ERR_CAMERA_NOT_AUTHORIZED and ERR_MICROPHONE_NOT_AUTHORIZED.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Camera 0 faces front and camera 1 faces back, so switchCameraPosition later has a second
        // camera to move to.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);

        StubServers servers = StubServers.start();
        // These settings are static, so they must be set before any manager is created, and they
        // then apply to every manager in this JVM.
        CKSignalingClient.signalServerUrl = servers.signalUrl();
        CKLogReport.logServerUrl = servers.logUrl();

        // Both managers use the same token and room name, which is what puts them in one room so
        // that they call each other.
        CKManager alice = manager("example-room", new RoomData("example-room", "alice", "example"), "alice", app);
        CKManager bob = manager("example-room", new RoomData("example-room", "bob", "example"), "bob", app);
        alice.connect();
        bob.connect();
        // runUntil is used instead of a plain sleep because callbacks posted to the main looper
        // run only when that looper is idled.
        runUntil(() -> events.contains("alice peer CONNECTED") && events.contains("bob peer CONNECTED"));

        alice.setMicrophoneEnable(false);
        // The meta update shows up at the other peer, so the wait is on bob's event, not alice's.
        runUntil(() -> events.contains("bob meta AUDIO_OFF"));
        // Nothing is waited for here; a camera switch raises no observer event.
        alice.switchCameraPosition();
        alice.release();
        // Releasing alice produces two events: her own signaling drops, and bob sees her leave as
        // a LEAVE room event.
        runUntil(() -> events.contains("bob room LEAVE") && events.contains("alice signaling false"));
        bob.release();
        runUntil(() -> events.contains("bob signaling false"));
        // Counts the log-server messages from both managers over the whole call.
        System.out.println("log server got " + servers.logMessages.size() + " messages");
    }

    /**
     * Registers camera info with Robolectric's shadow camera under the given id; only the facing
     * is set.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Builds a manager at P720 and FPS30 with two new renderers. Its observer turns every callback
     * into a "name event" string; for example, bob's peerConnectStatusChanged(CONNECTED) becomes
     * "bob peer CONNECTED", which is exactly what the conditions in call() look for.
     */
    private CKManager manager(String token, RoomData roomData, String name, Application app) {
        return new CKManager(token, roomData, CKManager.Resolution.P720, CKManager.Rate.FPS30,
                new SurfaceViewRenderer(app), new SurfaceViewRenderer(app), app, new CKManager.CKManagerObserver() {
                    @Override
                    public void signalingConnectStatusChanged(boolean isConnected) {
                        print("signaling " + isConnected);
                    }

                    @Override
                    public void peerConnectStatusChanged(PeerConnection.PeerConnectionState newState) {
                        print("peer " + newState);
                    }

                    @Override
                    public void remotePeerRoomEvent(CKManager.PeerRoomEvent event) {
                        print("room " + event);
                    }

                    @Override
                    public void onPeerMetaUpdate(CKManager.peerMetaUpdateEvent event) {
                        print("meta " + event);
                    }

                    @Override
                    public void onErrorEvent(CKErrorType errorType) {
                        print("error " + errorType);
                    }

                    // Prints the event and also stores it; the stored string's exact form is what
                    // the waits match against.
                    private void print(String event) {
                        System.out.println(name + ": " + event);
                        events.add(name + " " + event);
                    }
                });
    }

    /** Runs the main looper, as an app's main thread would, until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds in nanoseconds, measured on the monotonic clock.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // Runs everything that is due on the main looper, then sleeps 10 ms so that other
            // threads can make progress before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
