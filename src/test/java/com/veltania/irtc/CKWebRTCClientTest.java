/*
 * Tests CKWebRTCClient directly, with permissions and a front and a back camera in place and an
 * observer that keeps only errors. Results are read from what the client leaves behind: lines
 * under the Camera1Capturer log tag, the platform AudioManager mode and speaker state, the
 * peerConnection field, and getstats messages at the stub log server. The audio checks come after
 * the main looper is idled.
 */
package com.veltania.irtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.veltania.irtc.model.IceServer;
import com.veltania.irtc.stubs.StubServers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class CKWebRTCClientTest {
    /**
     * Filled by onError; the other callbacks do nothing.
     */
    private final List<CKErrorType> errors = new ArrayList<>();
    private CKWebRTCClient client;
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = CallRig.servers();
        CallRig.grantAndAddCameras();
        Application app = RuntimeEnvironment.getApplication();
        client = new CKWebRTCClient(CKManager.Resolution.P720, CKManager.Rate.FPS30,
                new SurfaceViewRenderer(app), new SurfaceViewRenderer(app), app, new CKWebRTCClient.CKWebRTCObserver() {
                    @Override
                    public void onIceCandidate(IceCandidate ice) {
                    }

                    @Override
                    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                    }

                    @Override
                    public void onError(CKErrorType error) {
                        errors.add(error);
                    }
                });
    }

    /**
     * The message text of each line logged under the Camera1Capturer tag, in order.
     */
    private static List<String> capturerLog() {
        return ShadowLog.getLogsForTag("Camera1Capturer").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * A single STUN server with no credentials, which is enough for a peer connection to be built.
     */
    private static List<IceServer> oneIceServer() {
        IceServer iceServer = new IceServer();
        iceServer.urls = Collections.singletonList("stun:localhost:3478");
        return Collections.singletonList(iceServer);
    }

    @Test
    public void capturesFromTheFrontCameraAndRoutesAudioToTheSpeaker() {
        client.initPeerConnectionAndStartCapturer(oneIceServer());
        assertNotNull(client.peerConnection);
        // Camera 0 is the front one, opened at 720x1280 and 30 fps for P720 and FPS30.
        assertEquals(Collections.singletonList("startCapture: Camera 0, Facing front 720x1280@30"), capturerLog());

        shadowOf(Looper.getMainLooper()).idle();
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        // SPEAKER_PHONE is the default device, so the speaker is turned on.
        assertTrue(audioManager.isSpeakerphoneOn());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void cleanHandsTheAudioRoutingBack() throws Exception {
        client.initPeerConnectionAndStartCapturer(oneIceServer());
        shadowOf(Looper.getMainLooper()).idle();
        client.clean();
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The client is back to the mode and speaker state it found before the call, which here
        // are MODE_NORMAL and off.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void withoutACameraTheCallGoesOnWithAudio() throws Exception {
        // With no camera registered, capture cannot start.
        ShadowCamera.clearCameraInfo();
        client.initPeerConnectionAndStartCapturer(oneIceServer());
        shadowOf(Looper.getMainLooper()).idle();
        // The failure arrives as a single ERR_CAMERA_CAPTURE, and audio still switches to
        // communication mode.
        assertEquals(Collections.singletonList(CKErrorType.ERR_CAMERA_CAPTURE), errors);
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        // Camera calls made after a failed capture must not throw.
        client.setCameraEnable(false);
        client.switchCamera();
        client.clean();
    }

    @Test
    public void createsNothingWithoutIceServers() {
        // An empty ICE list creates no peer connection, starts no capture and leaves the speaker
        // off.
        client.initPeerConnectionAndStartCapturer(Collections.emptyList());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(client.peerConnection);
        assertTrue(capturerLog().isEmpty());
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void reportsStatsToTheLogEverySecond() throws Exception {
        client.initPeerConnectionAndStartCapturer(oneIceServer());
        // 999 ms of shadow time plus a real 200 ms pause must produce no report; the extra 1 ms
        // reaches the one-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        Thread.sleep(200);
        assertTrue(servers.logMessages("getstats").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        CallRig.await(() -> servers.logMessages("getstats").size() == 1);
        // The report uses the legacy id-keyed form and includes both the sending video ssrc and
        // the audio track id.
        assertTrue(servers.logMessages("getstats").get(0).contains("\"ssrc_ARDAMSv0_send\":{\"id\":\"ssrc_ARDAMSv0_send\",\"type\":\"ssrc\""));
        assertTrue(servers.logMessages("getstats").get(0).contains("\"googTrackId\":\"ARDAMSa0\""));
    }

    @Test
    public void switchCameraMovesToTheBackCamera() {
        client.initPeerConnectionAndStartCapturer(oneIceServer());
        client.switchCamera();
        // Entry 0 is the first startCapture on camera 0, so the switch is logged as entry 1.
        assertEquals("switchCamera: Camera 1, Facing back", capturerLog().get(1));
    }
}
