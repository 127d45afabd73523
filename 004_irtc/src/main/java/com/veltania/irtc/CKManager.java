/*
 * Coordinates a one-to-one WebRTC call by pairing a signaling client with a media client and
 * passing events from both to a CKManagerObserver. Signaling callbacks drive the handshake in
 * order: hello gives the user id, a join request goes out, join success builds the peer connection
 * and announces readiness, then SDP offers or answers and ICE candidates are exchanged. The media
 * client reports local candidates and connection state back, and these are forwarded over
 * signaling or to the observer. When the remote peer leaves, the media client is torn down and
 * rebuilt on the main looper with the stored ICE servers and the remembered mic and camera flags,
 * so a new peer can join without a new manager.
 */
package com.veltania.irtc;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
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
import com.veltania.irtc.model.Sdp;
import com.veltania.irtc.model.SdpLocal;
import com.veltania.irtc.model.SdpRemote;

import java.util.Arrays;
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

    // variables.
    private String roomName;
    private Resolution resolution;
    private Rate rate;
    private Context context;
    private CKSignalingClient signalingClient;
    /**
     * Volatile because restoreRTCClient reassigns it inside a task posted to the main looper,
     * while the release step runs on the calling thread.
     */
    private volatile CKWebRTCClient webRTCClient;
    private CKManagerObserver observer;
    private String userId;
    /**
     * Address for outgoing local ICE candidates; set when the remote asks for an offer or sends
     * one, and cleared when the media client is released.
     */
    private String remoteUserId;
    /**
     * Non-null only between a join success and release(); onReceiveRemoteLeave and the posted
     * rebuild both check it before building anything.
     */
    private Channel channelInfo;
    /**
     * Kept so that a rebuilt media client gets the same server list as the first one.
     */
    private List<IceServer> iceServers;
    /**
     * The mic and camera flags outlive each media client: they go into the join request and
     * newWebRTC reapplies them after a rebuild.
     */
    private boolean micOn = true;
    private boolean videoOn = true;
    private SurfaceViewRenderer localVideoView;
    private SurfaceViewRenderer remoteVideoView;


    // public.
    public enum Resolution {
        /**
         * Resolution and Rate are passed unchanged to every CKWebRTCClient this manager builds.
         */
        P360,
        P480,
        P720
    }

    public enum Rate {
        FPS15,
        FPS30
    }

    public enum PeerRoomEvent {
        JOIN,
        LEAVE
    }

    /**
     * manager constructor method.
     */
    public CKManager(String token, Resolution resolution, Rate rate, SurfaceViewRenderer localVideoView, SurfaceViewRenderer remoteVideoView, Context context, CKManagerObserver observer) {
        // The token doubles as the room name sent in the join request.
        this.roomName = token;
        this.resolution = resolution;
        this.rate = rate;
        this.localVideoView = localVideoView;
        this.remoteVideoView = remoteVideoView;
        this.context = context;
        this.observer = observer;

        // init signaling Client.
        signalingClient = new CKSignalingClient(this, token);

        // init RTC Client.
        webRTCClient = new CKWebRTCClient(resolution, rate, localVideoView, remoteVideoView, context, this);

        // Runs at the end of construction, so permission errors reach the observer before the
        // constructor returns; the observer must already be able to handle events.
        checkPermissions();
    }

    /**
     * connect to Signal Server API.
     */
    public void connect() {
        // connect signaling Client to Signal Server.
        signalingClient.connectToSignalServer();
    }

    public void switchMicrophoneEnable() {
        // Flips the stored flag, then goes through the setter so the flag and the media client
        // stay in step; starting from true, one call sends false.
        micOn = !micOn;
        setMicrophoneEnable(micOn);
    }

    /**
     * setMicrophoneEnable.
     */

    public void setMicrophoneEnable(boolean enable) {
        micOn = enable;
        webRTCClient.setMicrophoneEnable(enable);
    }

    /**
     * switchCameraEnable.
     */
    public void switchCameraEnable() {
        videoOn = !videoOn;
        setCameraEnable(videoOn);
    }

    public void setCameraEnable(boolean enable) {
        videoOn = enable;
        webRTCClient.setCameraEnable(enable);
    }

    /**
     * switchCameraPosition.
     */
    public void switchCameraPosition() {
        webRTCClient.switchCamera();
    }


    // Signaling Client Impl


    @Override
    public void onReceiveHello(Hello helloMsg) {
        // The id from hello is stored for the readiness message sent after join success; the join
        // request carries the current camera and mic flags.
        this.userId = helloMsg.id;
        // 1.send join_channel.
        signalingClient.sendJoinChannel(roomName, new Meta(new Media(videoOn, micOn, false)));
    }

    @Override
    public void onReceiveJoinSuccess(JoinRoomResponse joinRoomResponse) {
        // 2.Init WebRTC Connection.
        String testIceJson = "[{\"urls\":[\"stun:stun.l.google.com:19302\",\"stun:stun1.l.google.com:19302\",\"stun:stun2.l.google.com:19302\",\"stun:stun3.l.google.com:19302\",\"stun:stun4.l.google.com:19302\"]},{\"url\":\"stun:global.stun.twilio.com:3478?transport=udp\",\"urls\":[\"stun:global.stun.twilio.com:3478?transport=udp\"]},{\"urls\":[\"turn:relay.backups.cz\"],\"credential\":\"webrtc\",\"username\":\"webrtc\"}]";
        // The list is parsed from the fixed JSON and replaces the response's own list before the
        // peer connection is built; the same list is kept in iceServers for rebuilds.
        IceServer[] icearr=new Gson().fromJson(testIceJson,IceServer[].class);
        joinRoomResponse.iceServers = Arrays.asList(icearr);

        // sendSdpOffer and setRemoteSdp use peerConnection directly, so it is built before
        // readiness is announced to the channel's peers.
        webRTCClient.initPeerConnectionAndStartCapturer(joinRoomResponse.iceServers);

        iceServers = joinRoomResponse.iceServers;
        channelInfo = joinRoomResponse.channel;
        // 3.Send I'm ready for offer.
        signalingClient.sendReadyToReceiveOffer(channelInfo.peers, userId);
    }

    @Override
    public void onReceiveRemoteRequestForSdp(Peer remotePeer) {
        // Remembered so that local ICE candidates are addressed to this peer.
        remoteUserId = remotePeer.id;
        // 4.Send Local Sdp Offer.
        sendSdpOffer(remotePeer.id);
    }

    @Override
    public void onReceiveRemoteSdp(SdpRemote sdpRemote, SessionDescription.Type type) {

        // 5.Answer Remote Sdp Offer.
        // 6.Receive Remote Sdp Answer.
        setRemoteSdp(type, sdpRemote.sdp.sdp);
        // Only an offer needs a reply; for an answer, setting the remote description completes the
        // exchange. The sender of the offer becomes the ICE recipient.
        if (type == SessionDescription.Type.OFFER) {
            remoteUserId = sdpRemote.from.id;
            sendSdpAnswer(sdpRemote.from);
        }
    }

    // 4.Send Local Sdp Offer.
    public void sendSdpOffer(String peerid) {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        // Uses empty constraints. The offer is sent over signaling as soon as it is created,
        // without waiting for setLocalDescription to report success.
        webRTCClient.peerConnection.createOffer(new CKSdpObserver() {

            @Override
            public void onCreateSuccess(SessionDescription desc) {
                Log.d(TAG, "onSdpCreateSuccess: ");
                webRTCClient.logReport.sendSdp("createOfferOnSuccess", desc);
                webRTCClient.peerConnection.setLocalDescription(new CKSdpObserver() {

                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        Log.d("setLocalDescription", "onCreateSuccess: ");
                    }

                    @Override
                    public void onSetSuccess() {
                        Log.d("setLocalDescription", "onSetSuccess: ");
                        // This counter, like the other three, is only read by logCounts.
                        webRTCClient.localSdp = webRTCClient.localSdp + 1;
                    }

                    @Override
                    public void onCreateFailure(String msg) {
                        Log.d("setLocalDescription", "onCreateFailure: ");
                    }

                    @Override
                    public void onSetFailure(String msg) {
                        Log.d("setLocalDescription", "onSetFailure: ");
                    }
                }, desc);

                // The message wraps the type string and SDP text, is addressed by peer id and goes
                // out under the event name "rtc.sdp.offer".
                Sdp sdp = new Sdp("offer", desc.description);
                SdpLocal offer = new SdpLocal(peerid, sdp);
                JsonElement json = new Gson().toJsonTree(offer);
                signalingClient.send("rtc.sdp.offer", json);
            }
        }, sdpMediaConstraints);
        webRTCClient.logReport.send("createOffer", sdpMediaConstraints);
    }

    /**
     * Mirrors sendSdpOffer but creates an answer, addressed to the offering peer, under
     * "rtc.sdp.answer"; it is called right after setRemoteSdp has handed the remote offer to the
     * peer connection.
     */
    private void sendSdpAnswer(Peer peer) {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        webRTCClient.peerConnection.createAnswer(new CKSdpObserver() {

            @Override
            public void onCreateSuccess(SessionDescription desc) {
                webRTCClient.logReport.sendSdp("createAnswerOnSuccess", desc);
                webRTCClient.peerConnection.setLocalDescription(new CKSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        Log.d("setLocalDescription", "onCreateSuccess: ");
                    }

                    @Override
                    public void onSetSuccess() {
                        Log.d("setLocalDescription", "onSetSuccess: ");
                        webRTCClient.localSdp = webRTCClient.localSdp + 1;
                    }

                    @Override
                    public void onCreateFailure(String msg) {
                        Log.d("setLocalDescription", "onCreateFailure: ");
                    }

                    @Override
                    public void onSetFailure(String msg) {
                        Log.d("setLocalDescription", "onSetFailure: ");
                    }
                }, desc);
                Sdp sdp = new Sdp("answer", desc.description);
                SdpLocal offer = new SdpLocal(peer.id, sdp);
                JsonElement json = new Gson().toJsonTree(offer);
                signalingClient.send("rtc.sdp.answer", json);
            }
        }, sdpMediaConstraints);
        webRTCClient.logReport.send("createAnswer", sdpMediaConstraints);
    }

    // 5.Answer Remote Sdp Offer.
    // 6.Receive Remote Sdp Answer.
    public void setRemoteSdp(SessionDescription.Type type, String sdp) {
        // The type comes from signaling; success bumps remoteSdp, failure only logs.
        SessionDescription sessionDescription = new SessionDescription(type, sdp);
        webRTCClient.peerConnection.setRemoteDescription(new CKSdpObserver() {
            @Override
            public void onSetFailure(String error) {
                super.onSetFailure(error);
                Log.d("CKManager", "RemoteSdpOnSetFailure");
            }

            @Override
            public void onSetSuccess() {
                super.onSetSuccess();
                webRTCClient.remoteSdp = webRTCClient.remoteSdp + 1;
            }
        }, sessionDescription);
        webRTCClient.logReport.sendSdp("setRemoteDescription", sessionDescription);
        // Runs when the call returns, before the set result arrives, so the printed remoteSdp may
        // not yet include this description.
        logCounts();
    }

    @Override
    public void onReceiveRemoteICE(IceCandidateRemote iceRemote) {
        webRTCClient.logReport.send("addIceCandidate", iceRemote.candidate);
        // The candidate line is rewritten by fixIce and an empty result drops the candidate; the
        // count and success log happen only if addIceCandidate returns true.
        String fixedSpd = fixIce(iceRemote.candidate.candidate);
        if (fixedSpd == null || fixedSpd.length() == 0) {
            return;
        }
        boolean suc = webRTCClient.peerConnection.addIceCandidate(new IceCandidate(iceRemote.candidate.sdpMid, iceRemote.candidate.sdpMLineIndex, fixedSpd));
        if (suc) {
            webRTCClient.remoteIce = webRTCClient.remoteIce + 1;
            webRTCClient.logReport.send("addIceCandidateOnSuccess", iceRemote);
        }
        Log.d("onReceiveRemoteICE: ", fixedSpd);
    }

    @Override
    public void onReceiveRemoteLeave() {
        // A null channelInfo means no join succeeded or release() has run, so no rebuild happens;
        // the observer gets LEAVE either way.
        if (channelInfo != null) {
            restoreRTCClient();
        } else {
            Log.e(TAG, "channelInfo == null");
        }
        observer.remotePeerRoomEvent(PeerRoomEvent.LEAVE);
    }

    @Override
    public void onReceiveRemoteJoin() {
        observer.remotePeerRoomEvent(PeerRoomEvent.JOIN);
    }

    @Override
    public void onConnectStatusChanged(Boolean isConnected) {
        this.observer.signalingConnectStatusChanged(isConnected);
    }

    // RTC Client Impl
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        try {
            String mid = iceCandidate.sdpMid;
            // Maps the media names to the indices "0" and "1"; any other mid passes unchanged. Any
            // exception, such as a null mid, is printed and the candidate is not sent.
            if (mid.equals("audio")) {
                mid = "0";
            } else if (mid.equals("video")) {
                mid = "1";
            }
            String fixSdp = fixIce(iceCandidate.sdp);
            if (fixSdp == null || fixSdp.length() == 0) {
                return;
            }
            Ice ice = new Ice(iceCandidate.sdp, mid, iceCandidate.sdpMLineIndex, iceCandidate.serverUrl);
            // Addressed to remoteUserId, which stays null until a peer has asked for an offer or
            // sent one.
            IceCandidateLocal iceCandidateLocal = new IceCandidateLocal(remoteUserId, ice);
            JsonElement json = new Gson().toJsonTree(iceCandidateLocal);
            signalingClient.send("rtc.ice.candidate", json);
            webRTCClient.localIce = webRTCClient.localIce + 1;
            webRTCClient.logReport.send("onicecandidate", ice);
            Log.d("onIceCandidateCreate", iceCandidate.sdp);
            logCounts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the four counters held on the current media client.
     */
    private void logCounts() {
        Log.d("loaclSdp Count:", String.valueOf(webRTCClient.localSdp));
        Log.d("remoteSdp Count:", String.valueOf(webRTCClient.remoteSdp));
        Log.d("localIce Count:", String.valueOf(webRTCClient.localIce));
        Log.d("remoteIce Count:", String.valueOf(webRTCClient.remoteIce));
    }


    // For udp candidates, replaces the priority field (4th token) with a random value.
    private String fixIce(String iceSdp) {
        Random r = new Random();
        String[] sdpArray = iceSdp.split(" ");
        try {
            if (sdpArray[2].equals("udp")) {
                sdpArray[3] = String.valueOf(219000000 + r.nextInt(999999));

                StringBuffer stringBuffer = new StringBuffer();
                // 利用迭代在StringBuffer中添加字符串数组引用中的字符串对象
                for (String str : sdpArray) {
                    stringBuffer.append(str);
                    stringBuffer.append(" ");
                }
                return stringBuffer.toString().trim();
            } else {
                return iceSdp;
            }
        } catch (Exception e) {
            Log.e("fixIce error:", e.toString());
            return iceSdp;
        }
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        // The state is forwarded unchanged, then the counters are logged.
        observer.peerConnectStatusChanged(newState);
        logCounts();
    }

    @Override
    public void onError(CKErrorType errorType) {
        observer.onErrorEvent(errorType);
    }

    // restore & release & error

    public void release() {

        // The media client is released first, then signaling is closed and its reference dropped.
        if (webRTCClient != null) {
            releaseRTCClient();
        }
        if (signalingClient != null) {
            signalingClient.close();
            signalingClient = null;
        }
        // Out of the channel: a rebuild still posted, or a later leave, builds no client.
        channelInfo = null;
    }

    /**
     * The old client is released on the calling thread and the new one is built on the main
     * looper, unless release() has run by then. In between, webRTCClient is null.
     */
    private void restoreRTCClient() {
        // The old client is released synchronously here, before the rebuild is posted.
        releaseRTCClient();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it is posted, so a release() in between
                // cancels the rebuild.
                if (channelInfo != null) {
                    newWebRTC();
                }
            }
        });
    }

    private void releaseRTCClient() {
        try {
            // If clean throws, the assignments after it are skipped, so the old client and
            // remoteUserId stay set and only the stack trace is printed.
            webRTCClient.clean();
            webRTCClient = null;
            remoteUserId = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void newWebRTC() {
        // Built with the same settings and views as in the constructor; the stored flags are
        // reapplied so a muted mic or disabled camera stays that way after a rebuild.
        webRTCClient = new CKWebRTCClient(resolution, rate, localVideoView, remoteVideoView, context, CKManager.this);
        webRTCClient.initPeerConnectionAndStartCapturer(iceServers);
        webRTCClient.setCameraEnable(videoOn);
        webRTCClient.setMicrophoneEnable(micOn);
    }

    private void checkPermissions() {
        // check permission.

        if (!EasyPermissions.hasPermissions(this.context, Manifest.permission.CAMERA)) {
            // The two checks are independent, so if both permissions are missing two errors are
            // reported; neither check requests the permission.
            observer.onErrorEvent(CKErrorType.ERR_CAMERA_NOT_AUTHORIZED);
        }
        if (!EasyPermissions.hasPermissions(this.context, Manifest.permission.RECORD_AUDIO)) {
            observer.onErrorEvent(CKErrorType.ERR_MICROPHONE_NOT_AUTHORIZED);
        }
    }

    // public interface.
    public interface CKManagerObserver {
        /**
         * onErrorEvent receives both forwarded media errors and the permission errors raised
         * during construction; the other three receive forwarded connection and room events.
         */
        void signalingConnectStatusChanged(boolean isConnected);

        void peerConnectStatusChanged(PeerConnection.PeerConnectionState newState);

        void remotePeerRoomEvent(PeerRoomEvent event);

        void onErrorEvent(CKErrorType errorType);
    }
}
