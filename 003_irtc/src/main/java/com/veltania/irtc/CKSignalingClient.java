/*
 * Carries a JSON signaling protocol over an OkHttp WebSocket. Every message is a Message with a
 * command and a payload; the listener decodes it and routes each known command to one
 * CKSignalingClientObserver method. Outgoing requests are built from model objects with Gson and
 * written through send, which needs the socket stored by onOpen. The hello command also starts a
 * heartbeat on a Handler that pings at most every five seconds until close removes it.
 */
package com.veltania.irtc;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltania.irtc.model.Hello;
import com.veltania.irtc.model.IceCandidateRemote;
import com.veltania.irtc.model.JoinRoomRequest;
import com.veltania.irtc.model.JoinRoomResponse;
import com.veltania.irtc.model.Message;
import com.veltania.irtc.model.Meta;
import com.veltania.irtc.model.MsgToRequst;
import com.veltania.irtc.model.Peer;
import com.veltania.irtc.model.SdpRemote;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.webrtc.SessionDescription;

public class CKSignalingClient {
    private final static String TAG = "CKSignalingClient";

    /**
     * Set only in onOpen and null until the connection opens, so send and the heartbeat depend on
     * that having happened.
     */
    private WebSocket mSocket;
    private CKSignalingClientObserver ckSignalingClientObserver;

    public interface CKSignalingClientObserver {
        void onReceiveHello(Hello helloMsg);

        void onReceiveJoinSuccess(JoinRoomResponse joinRoomResponse);

        void onReceiveRemoteRequestForSdp(Peer remotePeer);

        void onReceiveRemoteSdp(SdpRemote sdpRemote, SessionDescription.Type type);

        void onReceiveRemoteICE(IceCandidateRemote iceRemote);

        void onReceiveRemoteJoin();

        void onReceiveRemoteLeave();

        void onConnectStatusChanged(Boolean isConnected);

        void onError(CKErrorType errorType);
    }

    public CKSignalingClient(CKSignalingClientObserver ckSignalingClientObserver) {
        this.ckSignalingClientObserver = ckSignalingClientObserver;
    }

    /**
     * Builds a fresh OkHttp client with 5-second read, write and connect timeouts on each call.
     * The outcome arrives later through the listener, not as a return value.
     */
    public void connectToSignalServer() {
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        SignalingWebSocketListener socketListener = new SignalingWebSocketListener();
        Request request = new Request.Builder()
                .url("wss://rtc-signal.example/signal")
                .build();
        mOkHttpClient.newWebSocket(request, socketListener);

    }

    private final class SignalingWebSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // Storing the socket here, rather than when connecting, makes it usable only after the
            // handshake completes.
            mSocket = webSocket;
            ckSignalingClientObserver.onConnectStatusChanged(true);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            try {
                Log.d(TAG, "recived Msg: " + text);
                // step 1 convert to message
                Message msg = new Gson().fromJson(text, Message.class);
                // Unknown commands fall through the switch and are ignored. JSON errors or a null
                // cmd are caught below and only logged.
                switch (msg.cmd) {
                    case "h":
                        // step 2 get playload
                        Hello hello = new Gson().fromJson(msg.playload, Hello.class );
                        ckSignalingClientObserver.onReceiveHello(hello);
                        // The ping loop starts only once a hello has arrived.
                        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
                        break;
                    case "peer.join":
                        JoinRoomResponse response = new Gson().fromJson(msg.playload, JoinRoomResponse.class);
                        ckSignalingClientObserver.onReceiveJoinSuccess(response);
                        break;
                    case "rtc.ready_to_receive_offer":
                        // Only the from field of this payload is read, as the requesting peer.
                        JsonObject json = msg.playload.getAsJsonObject();
                        Peer peer = new Gson().fromJson(json.get("from"), Peer.class);
                        ckSignalingClientObserver.onReceiveRemoteRequestForSdp(peer);
                        break;
                    case "rtc.sdp.offer":
                        SdpRemote sdpRemote = new Gson().fromJson(msg.playload, SdpRemote.class);
                        // Offers and answers share the SdpRemote shape; the command alone decides
                        // the session type.
                        ckSignalingClientObserver.onReceiveRemoteSdp(sdpRemote, SessionDescription.Type.OFFER);
                        break;
                    case "rtc.sdp.answer":
                        SdpRemote sdpRemote1 = new Gson().fromJson(msg.playload, SdpRemote.class);
                        ckSignalingClientObserver.onReceiveRemoteSdp(sdpRemote1, SessionDescription.Type.ANSWER);
                        break;
                    case "rtc.ice.candidate":
                        IceCandidateRemote iceRemote = new Gson().fromJson(msg.playload, IceCandidateRemote.class);
                        ckSignalingClientObserver.onReceiveRemoteICE(iceRemote);
                        break;
                    case "rtc.ice.end":
                        Log.d(TAG, "rtc.ice.end: ");
                        break;
                    case "peer.new":
                        Log.d(TAG, "peer.new: ");
                        ckSignalingClientObserver.onReceiveRemoteJoin();
                        break;
                    case "peer.leave":
                        Log.d(TAG, "peer.leave: ");
                        ckSignalingClientObserver.onReceiveRemoteLeave();
                        break;

                }
            } catch (Exception e) {
                Log.d(TAG, "recived Msg exception: " + e);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            // A clean close reports disconnected. onFailure below reports an error instead, with
            // no status change.
            ckSignalingClientObserver.onConnectStatusChanged(false);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            ckSignalingClientObserver.onError(CKErrorType.ERR_SIGNALING_FAILURED);
        }
    }

    public void sendJoinChannel(String roomName, Meta meta) {
        JoinRoomRequest joinReq = new JoinRoomRequest(roomName, meta);
        JsonElement json = new Gson().toJsonTree(joinReq);
        send("peer.join", json);
    }

    /**
     * exceptId is the local user's id, so a peer list of self, A and B yields two requests, one to
     * A and one to B.
     */
    public void sendReadyToReceiveOffer(List<Peer> peers, String exceptId) {
        for(Peer peer : peers) {
            if(!peer.id.equals(exceptId)) {
                MsgToRequst toReq = new MsgToRequst(peer.id);
                JsonElement json = new Gson().toJsonTree(toReq);
                send("rtc.ready_to_receive_offer", json);
            }
        }

    }


    /**
     * Wraps the payload with the command name in a Message and writes it as JSON text.
     */
    public void send(String type, JsonElement playload) {
        Message msg = new Message(type, playload);
        String sendMsg = new Gson().toJson(msg);
        Log.d(TAG, "send: " + sendMsg);
        mSocket.send(sendMsg);
    }

    /**
     * Time of the last ping; starting at zero makes the first heartbeat run send at once.
     */
    private long sendTime = 0L;
    // Create a Handler
    private Handler mHandler = new Handler();

    // Define the interval that how often the heartbeats should be sent.
    private static final long HEART_BEAT_RATE = 5000;

    /**
     * Code 1001 is the WebSocket going-away status. With no open socket, only the heartbeat is
     * stopped.
     */
    public void close() {
       if(mSocket != null) {
           mSocket.close(1001,"close");
       }
       // The heartbeat ends with the connection.
       mHandler.removeCallbacks(heartBeatRunnable);
    }

    // Heartbeat task posted on the handler
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The elapsed-time check skips a ping if one went out less than five seconds ago. The
            // task reposts itself either way, so it runs until it is removed.
            if(System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) {
                String message = makePing();
                mSocket.send(message);
                sendTime = System.currentTimeMillis();
            }

            // Run heartBeatRunnable again after the interval (ms) in HEART_BEAT_RATE
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    /**
     * The ping is the JSON object {"c":"p"}, sent raw rather than wrapped in a Message.
     */
    private String makePing() {
        //map to json
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("c", "p");//code
        return buildRequestParams(mapHead);
    }

    /**
     * Serialises any object with a default Gson; used here for the ping map.
     */
    public static String buildRequestParams(Object params) {
        return new Gson().toJson(params);
    }
}
