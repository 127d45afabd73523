/*
 * Drives a one-to-one WebRTC call by wiring signaling messages to a CKWebRTCClient peer
 * connection. connect opens the socket. The server's hello stores the local id and sends a join
 * request. A successful join starts the peer connection with the returned ICE servers and asks
 * each other listed peer for an offer. Remote offer requests, offers, answers and candidates then
 * arrive through CKSignalingClientObserver and become createOffer, createAnswer,
 * setRemoteDescription and addIceCandidate calls. Local candidates, connection changes and errors
 * come back through CKWebRTCObserver and are passed on to the app's CKManagerObserver.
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

import java.util.List;
import java.util.Random;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 1. This class uses pub.devrel.easypermissions to check the camera and microphone permissions.
 *
 * 2. This class is designed to establish and handle a webrtc call through the signaling server.
 *
 * 3. This class be can be used to 1V1 communication for now.
 */
public class CKManager implements CKSignalingClient.CKSignalingClientObserver, CKWebRTCClient.CKWebRTCObserver {
    private static final String TAG = "CKManager";
    public static final int RC_CALL = 111; //permission

    private String roomName;
    private Context context;

    private CKSignalingClient signalingClient;
    /**
     * Volatile because a remote leave replaces this client in a main-looper task, while signaling
     * callbacks read it on the listener's thread.
     */
    private volatile CKWebRTCClient webRTCClient;
    private Resolution resolution;
    private Rate rate;

    private CKManagerObserver observer;

    /**
     * Local id from the hello message; it is skipped when asking channel peers for offers.
     */
    private String userId;
    /**
     * Peer that local offers and candidates are addressed to. It is set on a remote offer request
     * or offer and cleared when the WebRTC client is released.
     */
    private String remoteUserId;
    /**
     * Joined channel; non-null means the manager is in a channel, which gates the client rebuild
     * after a remote leave.
     */
    private Channel channelInfo;
    /**
     * Kept from the join response so that a rebuilt client can start without joining again.
     */
    private List<IceServer> iceServers;

    //Mic status,
    private boolean micOn = true;
    //Video status
    private boolean videoOn = true;

    /**
     * Renderers for the local and remote video.
     */
    private SurfaceViewRenderer localVideoView;
    private SurfaceViewRenderer remoteVideoView;


    //for debug
    private int localSdp = 0;
    private int remoteSdp = 0;
    private int localIce = 0;
    private int remoteIce = 0;

    /**
     * Capture resolution and frame rate, handed unchanged to every CKWebRTCClient this manager
     * builds.
     */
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
     * Kinds of remote membership change forwarded to remotePeerRoomEvent.
     */
    public enum PeerRoomEvent {
        JOIN,
        LEAVE
    }

    /**
     * The token is used as the room name in the join request. The WebRTC client is built at once,
     * but its peer connection only starts on join success. Missing permissions go to the observer
     * without stopping construction, so the observer must already be usable here.
     */
    public CKManager(String token,
                     Resolution resolution,
                     Rate rate,
                     SurfaceViewRenderer localVideoView,
                     SurfaceViewRenderer remoteVideoView,
                     Context context, CKManagerObserver observer) {
        this.roomName = token;

        this.resolution = resolution;
        this.rate = rate;

        this.localVideoView = localVideoView;
        this.remoteVideoView = remoteVideoView;

        this.context = context;
        this.observer = observer;
        signalingClient = new CKSignalingClient(this);
        webRTCClient = new CKWebRTCClient(resolution, rate, localVideoView, remoteVideoView, context, this);
        checkPermissions();
    }

    /**
     * Only opens the socket; joining follows on its own when the server's hello arrives.
     */
    public void connect() {
        signalingClient.connectToSignalServer();
    }

    /**
     * Microphone and camera switches
     */
    public void switchMicrophoneMute() {
        // Flip first, then pass the inverse as the mute flag: micOn true becomes false,
        // setMicrophoneMute(true) mutes, and micOn stays false.
        micOn = !micOn;
        setMicrophoneMute(!micOn);
    }

    /**
     * micOn also feeds the audio flag of the join request, so muting before the hello makes the
     * join announce audio off.
     */
    public void setMicrophoneMute(boolean mute) {
        micOn = !mute;
        webRTCClient.setMicrophoneMute(mute);
    }

    public void switchCameraEnable() {
        // videoOn also supplies the video flag of the join request sent after the hello.
        videoOn = !videoOn;
        setCameraEnable(videoOn);
    }

    public void setCameraEnable(boolean enable) {
        webRTCClient.setCameraEnable(enable);
    }

    public void switchCameraPosition() {
        webRTCClient.switchCamera();
    }

    /**
     * Signaling client callbacks
     */
    @Override
    public void onReceiveHello(Hello helloMsg) {
        // Store the server-given id, then join with the current camera and mic flags; the third
        // Media flag is passed as false here.
        userId = helloMsg.id;
        signalingClient.sendJoinChannel(roomName, new Meta(new Media(videoOn, micOn, false)));
    }

    @Override
    public void onReceiveJoinSuccess(JoinRoomResponse joinRoomResponse) {
        // The peer connection must exist before peers are asked for offers, because their offers
        // and candidates are applied to webRTCClient.peerConnection.
        webRTCClient.initPeerConnectionAndStartCapturer(joinRoomResponse.iceServers);
        iceServers = joinRoomResponse.iceServers;
        channelInfo = joinRoomResponse.channel;
        // One request per listed peer other than this user; for peers [self, A] a single request
        // goes to A.
        signalingClient.sendReadyToReceiveOffer(channelInfo.peers, userId);
    }

    @Override
    public void onReceiveRemoteRequestForSdp(Peer remotePeer) {
        // The peer that is ready for our offer also becomes the target of later local candidates.
        remoteUserId = remotePeer.id;
        sendSdpOffer(remotePeer.id);
    }

    @Override
    public void onReceiveRemoteSdp(SdpRemote sdpRemote, SessionDescription.Type type) {
        // The remote description is set for both types. Only an offer needs a reply, and its
        // sender becomes the remote user.
        setRemoteSdp(type, sdpRemote.sdp.sdp);
        if(type == SessionDescription.Type.OFFER) {
            remoteUserId = sdpRemote.from.id;
            sendSdpAnswer(sdpRemote.from);
        }
    }

    @Override
    public void onReceiveRemoteICE(IceCandidateRemote iceRemote) {
        // fixIce returns empty for link-local or loopback candidates, which are then not added.
        // UDP candidates come back with a rewritten priority.
        String fixedSpd = fixIce(iceRemote.candidate.candidate);

        if(fixedSpd == null || fixedSpd.length() == 0)
            return ;

        boolean suc = webRTCClient.peerConnection.addIceCandidate(new IceCandidate(iceRemote.candidate.sdpMid, iceRemote.candidate.sdpMLineIndex, fixedSpd));
        // Only candidates the peer connection accepts are counted.
        if(suc)
            remoteIce ++;
        Log.d("onReceiveRemoteICE: ", fixedSpd);
    }

    @Override
    public void onReceiveRemoteLeave() {
        // channelInfo is null before a join succeeds and after release, so no client is rebuilt
        // then; the observer hears of the leave either way.
        if(channelInfo != null) {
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
        observer.signalingConnectStatusChanged(isConnected);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        try {
            // Section ids audio and video become 0 and 1; other ids pass unchanged. Any exception,
            // such as from a null sdpMid, is caught below and the candidate is not sent.
            String mid = iceCandidate.sdpMid;
            if(mid.equals("audio")) {
                mid = "0";
            } else if (mid.equals("video")) {
                mid = "1";
            }
            // Used as a filter: an empty result drops link-local and loopback candidates before
            // anything is sent.
            String fixSdp = fixIce(iceCandidate.sdp);
            if(fixSdp == null || fixSdp.length() == 0)
                return;
            Ice ice = new Ice(iceCandidate.sdp, mid, iceCandidate.sdpMLineIndex, iceCandidate.serverUrl);

            IceCandidateLocal iceCandidateLocal = new IceCandidateLocal(remoteUserId, ice);

            JsonElement json = new Gson().toJsonTree(iceCandidateLocal);
            signalingClient.send("rtc.ice.candidate", json);
            localIce ++;
            Log.d("onIceCandidate", iceCandidate.sdp);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Splits the candidate line on spaces and reads fields by position, following ICE candidate
     * syntax: index 2 is the transport, 3 the priority and 4 the address. It returns empty to drop
     * the candidate, the input unchanged for non-UDP or unparseable lines, or a rebuilt line.
     */
    private String fixIce(String iceSdp) {
        Random r = new Random();
        String[] sdpArray = iceSdp.split(" ");
        //drop link-local and loopback candidates, give udp candidates a random priority, keep the rest unchanged
        try {
            // A line with fewer than five fields throws here, and the catch returns it unchanged.
            if(sdpArray[4].startsWith("169.254") || sdpArray[4].startsWith("::1") || sdpArray[4].startsWith("127.0.0.1")) {
                return "";
            } else if (!sdpArray[2].equals("udp")) {
                return iceSdp;
            } else {
                sdpArray[3] = String.valueOf(219000000 + r.nextInt(999999));
                StringBuffer stringBuffer = new StringBuffer();
                for (String str : sdpArray) {
                    stringBuffer.append(str);
                    stringBuffer.append(" ");
                }
                // Trimming removes the space the loop appends after the last token.
                return stringBuffer.toString().trim();
            }
        } catch (Exception e) {
            Log.e("fixIce error:", e.toString());
        }
        return iceSdp;
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        // Connection state and errors from the WebRTC client go straight to the app observer.
        observer.peerConnectStatusChanged(newState);
    }

    @Override
    public void onError(CKErrorType errorType) {
        observer.onErrorEvent(errorType);
    }

    /**
     * release or restore WebRTC
     */
    // destroy webrtc, Signaling  and set null;
    public void release() {
        // WebRTC is cleaned before the socket closes; afterwards both clients are null and this
        // manager cannot be reused. After a remote leave there is no client until the rebuild.
        if (webRTCClient != null) {
            releaseRTCClient();
        }
        // Out of the channel: a rebuild still posted, or a later leave, builds no client.
        channelInfo = null;
        signalingClient.close();
        signalingClient = null;
    }

    //When a user leaves,Restore webrtc for this user
    private void restoreRTCClient() {
        // Teardown runs now, on the calling thread. The replacement is created in a separate
        // main-looper task from the stored resolution, rate, views and ICE servers.
        releaseRTCClient();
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

    private void releaseRTCClient() {
        webRTCClient.clean();
        webRTCClient = null;
        // With remoteUserId cleared, local candidates carry no target until the next offer
        // exchange sets it again.
        remoteUserId = null;
    }

    private void newWebRTC() {
        // Builds and starts a fresh client without joining again, because iceServers were kept
        // from the earlier join response.
        webRTCClient = new CKWebRTCClient(resolution, rate, localVideoView, remoteVideoView, context, this);
        webRTCClient.initPeerConnectionAndStartCapturer(iceServers);
    }

    /**
     * SDP
     */
    public void sendSdpOffer(String peerid) {
        //开始建立连接，先初始化sdp配置
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        // The offer goes to peerid as soon as it is created, without waiting for
        // setLocalDescription to finish. The nested observer only logs and counts success.
        webRTCClient.peerConnection.createOffer(new CKSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.d(TAG, "onSdpCreateSuccess: ");
                webRTCClient.peerConnection.setLocalDescription(new CKSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        Log.d("setLocalDescription", "onCreateSuccess: ");
                    }

                    @Override
                    public void onSetSuccess() {
                        Log.d("setLocalDescription", "onSetSuccess: ");
                        localSdp++;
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
                SdpLocal offer = new SdpLocal(peerid, sdp);
                JsonElement json = new Gson().toJsonTree(offer);
                signalingClient.send("rtc.sdp.offer", json);
            }
        }, sdpMediaConstraints);
    }

    private void sendSdpAnswer(Peer peer) {
        // Mirrors sendSdpOffer: the answer is addressed to the offering peer and sent on creation,
        // while setLocalDescription completes separately.
        webRTCClient.peerConnection.createAnswer(new CKSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                webRTCClient.peerConnection.setLocalDescription(new CKSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        Log.d("setLocalDescription", "onCreateSuccess: ");
                    }

                    @Override
                    public void onSetSuccess() {
                        Log.d("setLocalDescription", "onSetSuccess: ");
                        localSdp++;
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
                SdpLocal offer = new SdpLocal(peer.id, sdp);
                JsonElement json = new Gson().toJsonTree(offer);
                signalingClient.send("rtc.sdp.answer", json);

            }
        }, new MediaConstraints());
    }

    public void setRemoteSdp(SessionDescription.Type type, String description) {
        // Only set success and set failure are overridden; a success is counted in remoteSdp.
        webRTCClient.peerConnection.setRemoteDescription(new CKSdpObserver() {
            @Override
            public void onSetFailure(String s) {
                super.onSetFailure(s);
                Log.d(TAG, "RemoteSdpOnSetFailure");
            }

            @Override
            public void onSetSuccess() {
                super.onSetSuccess();
                remoteSdp ++;
            }
        }, new SessionDescription(type, description));
    }

    /**
     * Calls to the app, forwarded directly from the signaling and WebRTC callbacks above, on
     * whatever thread those run.
     */
    public interface CKManagerObserver {
        void signalingConnectStatusChanged(boolean isConnected);

        void peerConnectStatusChanged(PeerConnection.PeerConnectionState newState);

        void remotePeerRoomEvent(CKManager.PeerRoomEvent event);

        void onErrorEvent(CKErrorType errorType);
    }

    private void checkPermissions() {
        // Each missing permission is reported as its own error; nothing here requests it.
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.CAMERA)) {
            observer.onErrorEvent(CKErrorType.ERR_CAMERA_NOT_AUTHORIZED);
        }

        if (!EasyPermissions.hasPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            observer.onErrorEvent(CKErrorType.ERR_MICROPHONE_NOT_AUTHORIZED);
        }
    }

}
