/*
 * Runs a one-to-one call by joining a signaling client and a WebRTC client, and reports to the app
 * through CKManagerObserver. connect() starts signaling; the hello reply gives the local user id
 * and triggers the channel join, and join success builds the peer connection with the returned ICE
 * servers and announces readiness for an offer. SDP offers and answers and ICE candidates then
 * pass between the two clients, with udp candidate priorities rewritten by fixIce and each step
 * also sent to the client's log report. When the remote peer leaves, the WebRTC client is
 * discarded and rebuilt on the main thread from stored servers, views and mic and camera flags,
 * until release() ends the session.
 */
package com.veltania.irtc;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltania.irtc.model.Channel;
import com.veltania.irtc.model.Hello;
import com.veltania.irtc.model.Ice;
import com.veltania.irtc.model.IceCandidateLocal;
import com.veltania.irtc.model.IceCandidateRemote;
import com.veltania.irtc.model.IceServer;
import com.veltania.irtc.model.JoinRoomResponse;
import com.veltania.irtc.model.Media;
import com.veltania.irtc.model.Meta;
import com.veltania.irtc.model.Peer;
import com.veltania.irtc.model.RoomData;
import com.veltania.irtc.model.Sdp;
import com.veltania.irtc.model.SdpLocal;
import com.veltania.irtc.model.SdpRemote;

import java.util.List;
import java.util.Random;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import pub.devrel.easypermissions.EasyPermissions;

public class CKManager implements CKSignalingClient.CKSignalingClientObserver, CKWebRTCClient.CKWebRTCObserver {
    private static final String TAG = "CKManager";
    public static final int RC_CALL = 111;

    public enum Resolution {
        P360,
        P480,
        P720
    }
    public enum Rate {
        FPS15,
        FPS30
    }

    /**
     * The error callback can fire from the constructor, so the observer must be usable before
     * construction returns.
     */
    public interface CKManagerObserver {
        void signalingConnectStatusChanged(boolean isConnected);
        void peerConnectStatusChanged(PeerConnection.PeerConnectionState newState);
        void remotePeerRoomEvent(PeerRoomEvent event);
        void onPeerMetaUpdate(peerMetaUpdateEvent event);
        void onErrorEvent(CKErrorType errorType);
    }

    public enum PeerRoomEvent {
        JOIN,
        LEAVE
    }

    /**
     * Only "off" changes are reported; a peer turning audio or video back on produces no event.
     */
    public enum peerMetaUpdateEvent {
        AUDIO_OFF,
        VIDEO_OFF
    }
    private String token;
    private RoomData userData;
    private CKManagerObserver observer;
    private Context context;
    private String userId;
    private SurfaceViewRenderer localVideoView;
    private SurfaceViewRenderer remoteVideoView;
    /**
     * ICE servers from the join reply, kept for rebuilding the client after a remote leave.
     */
    private List<IceServer> iceServers;
    /**
     * Set on join success and cleared by release(); while non-null, a remote leave rebuilds the
     * WebRTC client.
     */
    private Channel channelInfo;
    /**
     * The peer that local ICE candidates are addressed to; set when an offer is requested or
     * received, cleared when the client is released.
     */
    private String remoteUserId;
    /**
     * Desired mic and camera state, held apart from the client so a rebuilt client starts with the
     * same settings.
     */
    private boolean micOn = true;
    private boolean videoOn = true;
    private CKSignalingClient signalingClient;
    /**
     * Volatile because it is nulled on remote leave and replaced by a main-thread task while other
     * methods read it.
     */
    private volatile CKWebRTCClient webRTCClient;
    private Resolution resolution;
    private Rate rate;

    /**
     * Both clients are built here, but nothing connects until connect().
     */
    public CKManager(String token, RoomData userData, Resolution resolution, Rate rate, SurfaceViewRenderer localView, SurfaceViewRenderer remoteView, Context context, CKManagerObserver observer) {
        this.token = token;
        this.userData = userData;
        this.resolution = resolution;
        this.rate = rate;
        this.localVideoView = localView;
        this.remoteVideoView = remoteView;
        this.context = context;
        this.observer = observer;
        this.signalingClient = new CKSignalingClient(this, token);
        this.webRTCClient = new CKWebRTCClient(resolution, rate, localView, remoteView, context, this);
        checkPermissions();
    }

    public void connect() {
        signalingClient.connectToSignalServer();
    }

    /**
     * Toggles through the setter so the stored flag, the client and the remote peer are changed
     * together.
     */
    public void switchMicrophoneEnable() {
        micOn = !micOn;
        setMicrophoneEnable(micOn);
    }

    public void setMicrophoneEnable(boolean on) {
        micOn = on;
        // Between a remote leave and the rebuild, or after release(), there is no client; a
        // rebuild applies micOn and videoOn.
        if (webRTCClient != null) {
            webRTCClient.setMicrophoneEnable(on);
        }
        // Tells the remote peer even when no client exists; after release() there is no signaling
        // client and nothing is sent.
        metaUpdate("audio", on);
    }

    public void switchCameraEnable() {
        videoOn = !videoOn;
        setCameraEnable(videoOn);
    }

    public void setCameraEnable(boolean on) {
        videoOn = on;
        if (webRTCClient != null) {
            webRTCClient.setCameraEnable(on);
        }
        metaUpdate("video", on);
    }

    public void switchCameraPosition() {
        if (webRTCClient != null) {
            webRTCClient.switchCamera();
        }
    }


    //***************      Signaling      ***************//

    @Override
    public void onReceiveHello(Hello helloMsg) {
        // Kept for sendReadyToReceiveOffer after the join succeeds.
        userId = helloMsg.id;
        if (signalingClient != null) {
            signalingClient.sendJoinChannel(token, new Meta(new Media( true, true, false)));
        }
    }

    @Override
    public void onReceiveJoinSuccess(JoinRoomResponse joinRoomResponse) {
        // Needs a client to exist; the first one is built in the constructor.
        webRTCClient.initPeerConnectionAndStartCapturer(joinRoomResponse.iceServers);
        // Kept so newWebRTC can build a replacement peer connection with the same servers.
        iceServers = joinRoomResponse.iceServers;
        channelInfo = joinRoomResponse.channel;
        if (signalingClient != null) {
            // Sent only after the peer connection exists, so an offer that follows can be applied.
            signalingClient.sendReadyToReceiveOffer(channelInfo.peers,userId);
        }
        webRTCClient.logReport.send("userData", userData);
    }

    @Override
    public void onReceiveRemoteRequestForSdp(Peer remotePeer) {
        // Recorded first, so candidates gathered after the offer are addressed to this peer.
        remoteUserId = remotePeer.id;
        sendSdpOffer(remotePeer.id);
    }

    @Override
    public void onReceiveRemoteSdp(SdpRemote sdpRemote, SessionDescription.Type type) {
        // Both a remote answer and a remote offer are applied here; only an offer gets a reply,
        // and it is applied before createAnswer, which needs it in place.
        setRemoteSdp(type, sdpRemote.sdp.sdp);
        if (type == SessionDescription.Type.OFFER) {
            remoteUserId = sdpRemote.from.id;
            sendSdpAnswer(sdpRemote.from);
        }
    }

    /**
     * On success the offer is logged, applied as the local description and sent to peerid as
     * "rtc.sdp.offer"; sending does not wait for setLocalDescription, and localSdp counts only
     * successful sets.
     */
    public void sendSdpOffer(String peerid) {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        webRTCClient.peerConnection.createOffer(new CKSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.d(TAG, "onSdpCreateSuccess: ");
                webRTCClient.logReport.sendSdp("createOfferOnSuccess",sessionDescription);
                webRTCClient.peerConnection.setLocalDescription(new CKSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        Log.d("setLocalDescription", "onCreateSuccess: ");
                    }

                    @Override
                    public void onSetSuccess() {
                        Log.d("setLocalDescription", "onSetSuccess: ");
                        webRTCClient.localSdp = webRTCClient.localSdp+ 1;
                    }

                    @Override
                    public void onCreateFailure(String s) {
                        Log.d("setLocalDescription", "onCreateFailure: ");
                    }

                    @Override
                    public void onSetFailure(String s) {
                        Log.d("setLocalDescription", "onSetFailure: ");
                    }
                }, sessionDescription);
                Sdp sdp = new Sdp("offer", sessionDescription.description);
                SdpLocal sdpLocal = new SdpLocal(peerid, sdp);
                JsonElement jsonElement = new Gson().toJsonTree(sdpLocal);
                signalSend("rtc.sdp.offer", jsonElement);
            }
        }, sdpMediaConstraints);
        // Runs as soon as createOffer is called, independent of its result.
        webRTCClient.logReport.send("createOffer",sdpMediaConstraints);
    }

    private void sendSdpAnswer(Peer peer) {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        webRTCClient.peerConnection.createAnswer(new CKSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                webRTCClient.logReport.sendSdp("createAnswerOnSuccess",sessionDescription);
                webRTCClient.peerConnection.setLocalDescription(new CKSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        Log.d("setLocalDescription", "onCreateSuccess: ");
                    }

                    @Override
                    public void onSetSuccess() {
                        Log.d("setLocalDescription", "onSetSuccess: ");
                        webRTCClient.localSdp = webRTCClient.localSdp+ 1;
                    }

                    @Override
                    public void onCreateFailure(String s) {
                        Log.d("setLocalDescription", "onCreateFailure: ");
                    }

                    @Override
                    public void onSetFailure(String s) {
                        Log.d("setLocalDescription", "onSetFailure: ");
                    }
                }, sessionDescription);
                Sdp sdp = new Sdp("answer", sessionDescription.description);
                SdpLocal sdpLocal = new SdpLocal(peer.id, sdp);
                JsonElement jsonElement = new Gson().toJsonTree(sdpLocal);
                signalSend("rtc.sdp.answer", jsonElement);
            }
        }, sdpMediaConstraints);
        webRTCClient.logReport.send("createAnswer",sdpMediaConstraints);
    }


    /**
     * remoteSdp counts successful sets; a failure is only logged.
     */
    public void setRemoteSdp(SessionDescription.Type type, String sdpDescription) {
        final SessionDescription sdp = new SessionDescription(type, sdpDescription);
        webRTCClient.peerConnection.setRemoteDescription(new CKSdpObserver() {
            @Override
            public void onSetFailure(String s) {
                super.onSetFailure(s);
                Log.d(TAG, "RemoteSdpOnSetFailure");
            }

            @Override
            public void onSetSuccess() {
                super.onSetSuccess();
                webRTCClient.remoteSdp = webRTCClient.remoteSdp + 1;
            }
        }, sdp);
        webRTCClient.logReport.sendSdp("setRemoteDescription",sdp);
        logCounts();
    }

    @Override
    public void onReceiveRemoteICE(IceCandidateRemote iceCandidateRemote) {
            // Logged before rewriting, so the log keeps the candidate as received.
            webRTCClient.logReport.send("addIceCandidate",iceCandidateRemote.candidate);
            String fixedIcd = fixIce(iceCandidateRemote.candidate.candidate);
            if (fixedIcd == null || fixedIcd.length() == 0 ) {
                return;
            }
            IceCandidate iceCandidate = new IceCandidate(iceCandidateRemote.candidate.sdpMid, iceCandidateRemote.candidate.sdpMLineIndex, fixedIcd);
            // remoteIce and the success log entry follow only when addIceCandidate returns true.
            boolean suc = webRTCClient.peerConnection.addIceCandidate(iceCandidate);
            if (suc) {
                webRTCClient.remoteIce = webRTCClient.remoteIce + 1;
                webRTCClient.logReport.send("addIceCandidateOnSuccess",iceCandidateRemote);
            }
            Log.d("onReceiveRemoteICE: ", fixedIcd);
    }

    @Override
    public void onReceiveRemoteLeave() {
        // Rebuild only while still in the channel; after release() channelInfo is null and only
        // the observer is told.
        if (channelInfo != null) {
            restoreRTCClient();
        } else {
            Log.e(TAG, "channelInfo == null" );
        }
        observer.remotePeerRoomEvent(PeerRoomEvent.LEAVE);
    }

    @Override
    public void onReceiveRemoteJoin() {
        observer.remotePeerRoomEvent(PeerRoomEvent.JOIN);
    }

    @Override
    public void onConnectStatusChanged(Boolean isConnected) {
        observer.signalingConnectStatusChanged(isConnected);
    }

    @Override
    public void onpeerMetaUpdate(JsonObject media) {
        // Example: {"video":false,"audio":true} gives only VIDEO_OFF; an object with neither key
        // gives no event.
        if (media.has("video") && media.get("video").getAsBoolean() == false) {
            observer.onPeerMetaUpdate(peerMetaUpdateEvent.VIDEO_OFF);
        }
        if (media.has("audio") && media.get("audio").getAsBoolean() == false) {
            observer.onPeerMetaUpdate(peerMetaUpdateEvent.AUDIO_OFF);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        try {
            String mid = iceCandidate.sdpMid;
            // Mid names are sent as indices: "audio" becomes "0", "video" becomes "1", anything
            // else is kept.
            if (mid.equals("audio")) {
                mid = "0";
            } else if (mid.equals("video")) {
                mid = "1";
            }
            String fixSdp = fixIce(iceCandidate.sdp);
            if (fixSdp == null || fixSdp.length() == 0 ) {
                return;
            }
            Ice ice = new Ice(iceCandidate.sdp, mid, iceCandidate.sdpMLineIndex, iceCandidate.serverUrl);
            // remoteUserId is null until an offer is requested or received.
            IceCandidateLocal iceCandidateLocal = new IceCandidateLocal(remoteUserId,ice);
            JsonElement jsonElement = new Gson().toJsonTree(iceCandidateLocal);
            signalSend("rtc.ice.candidate", jsonElement);
            webRTCClient.localIce = webRTCClient.localIce + 1;
            webRTCClient.logReport.send("onicecandidate",ice);
            Log.d("onIceCandidateCreate", iceCandidate.sdp);
            logCounts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void signalSend(String type, JsonElement playload) {
        // After release() signalingClient is null and messages are dropped.
        if (signalingClient != null) {
            signalingClient.send(type, playload);
        }
    }

    /**
     * Example: metaUpdate("audio", false) sends "peer.meta" with {"media":{"audio":false}}.
     */
    private void metaUpdate(String type, boolean open) {
        JsonObject innerObject = new JsonObject();
        innerObject.addProperty(type, open);

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("media", innerObject);

        signalSend("peer.meta", jsonObject);
    }


    private void logCounts() {
        Log.d("loaclSdp Count:", String.valueOf(webRTCClient.localSdp));
        Log.d("remoteSdp Count:", String.valueOf(webRTCClient.remoteSdp));
        Log.d("localIce Count:",String.valueOf(webRTCClient.localIce));
        Log.d("remoteIce Count:",String.valueOf(webRTCClient.remoteIce));
    }


    // replaces the priority field of udp candidates with a random value
    private String fixIce(String ice) {
        // Example: in "candidate:1 1 udp 2122260223 ..." field 2 is the protocol and field 3 the
        // priority, which becomes 219000000 + nextInt(999999), so between 219000000 and 219999998.
        // Only lowercase "udp" matches; other protocols return unchanged.
        Random r = new Random();
        String[] array = ice.split(" ");
        try {
            // A string too short for field 2 or 3 throws, and the catch returns it unchanged.
            if (!array[2].equals("udp") ) {
                return ice;
            }
            array[3] = String.valueOf(219000000 + r.nextInt(999999));
            StringBuffer iceBuffer = new StringBuffer();
            for(String item : array) {
                iceBuffer.append(item);
                iceBuffer.append(" ");
            }
            return iceBuffer.toString().trim();
        } catch (Exception e) {
            Log.e("fixIce error:", e.toString());
            return ice;
        }
    }

    //***************      RTC      ***************//

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        observer.peerConnectStatusChanged(newState);
        logCounts();
    }


    @Override
    public void onError(CKErrorType errorType) {
        observer.onErrorEvent(errorType);
    }


    /**
     * A second call finds both clients null and only clears channelInfo again.
     */
    public void release() {
        if (signalingClient != null) {
            signalingClient.close();
            signalingClient = null;
        }
        // Out of the channel: a leave that still arrives must not rebuild the client.
        channelInfo = null;
        if (webRTCClient != null) {
            releaseRTCClient();
        }
    }

    private void restoreRTCClient() {
        releaseRTCClient();
        // The old client is released at once, and the new one is built later on the main thread,
        // unless release() has run by then.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (channelInfo != null) {
                    newWebRTC();
                }
            }
        });
    }

    /**
     * If clean() throws, the error is logged and webRTCClient and remoteUserId keep their values.
     */
    private void releaseRTCClient() {
        try {
            webRTCClient.clean();
            webRTCClient = null;
            // Cleared so candidates from a rebuilt client are not addressed to the peer that left.
            remoteUserId = null;
        } catch (Exception e) {
            Log.e(TAG, "error when clean" );
            e.printStackTrace();
        }

    }

    /**
     * Reuses the views, resolution, rate and ICE servers of the first client, then reapplies
     * videoOn and micOn so toggles made while there was no client take effect. No offer is sent
     * here; one follows only from signaling.
     */
    private void newWebRTC() {
        this.webRTCClient = new CKWebRTCClient(resolution, rate, localVideoView, remoteVideoView, context, this);
        webRTCClient.initPeerConnectionAndStartCapturer(iceServers);
        webRTCClient.setCameraEnable(videoOn);
        webRTCClient.setMicrophoneEnable(micOn);
    }

    //***************  check permission ***************//

    private void checkPermissions() {
        // Only checks: nothing is requested, and each missing permission gives its own error
        // callback.
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.CAMERA)) {
            observer.onErrorEvent(CKErrorType.ERR_CAMERA_NOT_AUTHORIZED);
        }
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            observer.onErrorEvent(CKErrorType.ERR_MICROPHONE_NOT_AUTHORIZED);
        }
    }
}
