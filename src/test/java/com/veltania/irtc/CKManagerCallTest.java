/*
 * Runs real managers against the stub signaling and log servers and checks each call step through
 * what reaches those servers and what each observer records. joined() waits for a new userData log
 * message as the sign that a manager has joined. call() joins two managers to one room and waits
 * until both report peer CONNECTED. signalPayload() finds the first signaling message with a given
 * command. Every manager made is kept so that tearDown releases it even when a test fails.
 */
package com.veltania.irtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltania.irtc.stubs.StubServers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The call jobs, through CKManager and the stub servers.
 */
@RunWith(RobolectricTestRunner.class)
public class CKManagerCallTest {
    private final List<CKManager> managers = new ArrayList<>();
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = CallRig.servers();
        CallRig.grantAndAddCameras();
    }

    @After
    public void tearDown() {
        for (CKManager manager : managers) {
            manager.release();
        }
    }

    /** A manager that has connected and joined its room. */
    private CKManager joined(String room, CallRig.Events events) throws InterruptedException {
        // Counted before connect because earlier managers in the same test also sent userData;
        // waiting for the count to grow past this number marks this manager's join.
        int joinedBefore = servers.logMessages("userData").size();
        CKManager manager = CallRig.manager(room, events);
        managers.add(manager);
        manager.connect();
        CallRig.await(() -> servers.logMessages("userData").size() > joinedBefore);
        return manager;
    }

    private CKManager[] call(String room, CallRig.Events a, CallRig.Events b) throws InterruptedException {
        // The two join one after the other, so the first is already in the room when the second
        // arrives.
        CKManager[] pair = {joined(room, a), joined(room, b)};
        CallRig.await(() -> a.has("peer CONNECTED") && b.has("peer CONNECTED"));
        return pair;
    }

    /**
     * Signaling messages are JSON objects with the command under c and its payload under p; this
     * returns null when no message has the command.
     */
    private JsonObject signalPayload(String command) {
        synchronized (servers.signalMessages) {
            for (String text : servers.signalMessages) {
                JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                if (message.get("c").getAsString().equals(command)) {
                    return message.getAsJsonObject("p");
                }
            }
        }
        return null;
    }

    @Test
    public void connectJoinsTheTokenRoomAndPingsAfterTheHello() throws Exception {
        CallRig.Events events = new CallRig.Events();
        joined("room-connect", events);
        assertTrue(events.has("signaling true"));
        JsonObject join = signalPayload("peer.join");
        assertEquals("room-connect", join.get("name").getAsString());
        // The join carries the default media state: audio and video on, screen off.
        assertEquals("{\"media\":{\"audio\":true,\"video\":true,\"screen\":false}}", join.get("meta").toString());
        assertFalse(servers.signalMessages.contains("{\"c\":\"p\"}"));

        // Advancing the shadow clock five seconds lets the heartbeat run, which then sends the
        // {"c":"p"} ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        CallRig.await(() -> servers.signalMessages.contains("{\"c\":\"p\"}"));
    }

    @Test
    public void twoManagersInARoomCallEachOther() throws Exception {
        CallRig.Events a = new CallRig.Events();
        CallRig.Events b = new CallRig.Events();
        call("room-call", a, b);
        assertTrue(a.has("room JOIN"));
        assertTrue(b.has("room JOIN"));
        // Each of these commands must have passed through the signaling server at least once
        // during negotiation.
        for (String command : new String[]{"rtc.ready_to_receive_offer", "rtc.sdp.offer", "rtc.sdp.answer", "rtc.ice.candidate"}) {
            assertTrue(command, signalPayload(command) != null);
        }
        // Each side logs an ontrack for the other's video track, so exactly two matching messages
        // are expected.
        CallRig.await(() -> servers.logMessages("ontrack").stream()
                .filter(m -> m.contains("video:ARDAMSv0 stream:android-stream")).count() == 2);
    }

    @Test
    public void microphoneAndCameraOffReachTheOtherSide() throws Exception {
        CallRig.Events a = new CallRig.Events();
        CallRig.Events b = new CallRig.Events();
        // Index 0 joined first; it is the side that mutes and turns its camera off.
        CKManager caller = call("room-meta", a, b)[0];
        caller.setMicrophoneEnable(false);
        caller.switchCameraEnable();
        // The other peer sees both changes, while the caller's own observer gets no AUDIO_OFF.
        CallRig.await(() -> b.has("meta AUDIO_OFF") && b.has("meta VIDEO_OFF"));
        assertFalse(a.has("meta AUDIO_OFF"));
        // Each change is also logged as its own metaUpdate, whose payload holds only the field
        // that changed.
        CallRig.await(() -> servers.logMessages("metaUpdate").stream().anyMatch(m -> m.contains("{\"audio\":false}"))
                && servers.logMessages("metaUpdate").stream().anyMatch(m -> m.contains("{\"video\":false}")));
    }

    @Test
    public void aLeavingPeerIsReplacedByTheNextCaller() throws Exception {
        CallRig.Events a = new CallRig.Events();
        CallRig.Events b = new CallRig.Events();
        CKManager[] pair = call("room-leave", a, b);
        // Muting before the leave lets the test see whether the mute survives the client rebuild.
        pair[0].setMicrophoneEnable(false);
        pair[1].release();
        CallRig.await(() -> a.has("room LEAVE"));
        // Runs the rebuild that the LEAVE posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt client keeps the microphone choice.
        CallRig.await(() -> servers.logMessages("metaUpdate").size() == 3);
        assertTrue(servers.logMessages("metaUpdate").get(2).contains("{\"audio\":false}"));

        CallRig.Events c = new CallRig.Events();
        joined("room-leave", c);
        // The new caller connects to the remaining peer, so a reaches CONNECTED a second time and
        // sees a second JOIN.
        CallRig.await(() -> c.has("peer CONNECTED") && a.count("peer CONNECTED") == 2);
        assertEquals(2, a.count("room JOIN"));
    }

    @Test
    public void releaseBeforeTheRebuildRunsLeavesNoClientBehind() throws Exception {
        CallRig.Events a = new CallRig.Events();
        CallRig.Events b = new CallRig.Events();
        CKManager[] pair = call("room-release-early", a, b);
        pair[1].release();
        // The rebuild is posted to the main looper, which does not run while this waits.
        long end = System.currentTimeMillis() + 10_000;
        // This uses a plain sleep, not CallRig.await, so the looper stays still and the posted
        // rebuild has not run when pair[0] is released.
        while (!a.has("room LEAVE") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        pair[0].release();
        shadowOf(Looper.getMainLooper()).idle();
        // Two startCapture lines means one per original client; a third would mean the rebuild
        // still built a client after the release.
        assertEquals(2, ShadowLog.getLogsForTag("Camera1Capturer").stream().filter(item -> item.msg.startsWith("startCapture")).count());
    }

    @Test
    public void signalingFailureRetriesEveryTwoSecondsAndGivesUpAfterFive() throws Exception {
        int port;
        // Binding port 0 and then closing the socket gives a free port that nothing listens on, so
        // every connect attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CKSignalingClient.signalServerUrl = "ws://localhost:" + port + "/signal";
        CallRig.Events events = new CallRig.Events();
        CKManager manager = CallRig.manager("room-failure", events);
        managers.add(manager);
        manager.connect();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each round waits for the next failure, checks that a retry is scheduled exactly 2000 ms
        // ahead on the shadow clock, and then advances the clock to run it.
        for (int failures = 1; failures <= 5; failures++) {
            int expected = failures;
            CallRig.await(() -> events.count("error ERR_SIGNALING_FAILURED") == expected);
            // The retry is scheduled after the error event, so the test first waits until some
            // task lies in the future.
            CallRig.await(() -> looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
            assertEquals(2000, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            assertFalse(events.has("error ERR_SIGNALING_FAILURED_FIVE_TIMES"));
            looper.idleFor(Duration.ofMillis(2000));
        }
        CallRig.await(() -> events.has("error ERR_SIGNALING_FAILURED_FIVE_TIMES"));
        // A short real-time pause gives any late retry time to be scheduled before the queue is
        // checked.
        Thread.sleep(300);
        // Duration.ZERO means nothing is scheduled on the main looper.
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        // Six failures in all: the first connect plus five retries. The sixth brings the give-up
        // error instead of another retry.
        assertEquals(6, events.count("error ERR_SIGNALING_FAILURED"));
    }

    @Test
    public void releaseClosesTheSignalingConnection() throws Exception {
        CallRig.Events events = new CallRig.Events();
        joined("room-release", events).release();
        CallRig.await(() -> events.has("signaling false"));
        // No heartbeat is left to ping the closed socket.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
