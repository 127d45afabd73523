/*
 * Keeps an OkHttp WebSocket to a signaling server, decodes each incoming JSON message by its cmd
 * field into a model object, and passes it to the observer supplied at construction. Outgoing
 * commands are wrapped in a Message envelope and sent on the socket stored when the connection
 * opens, so connectToSignalServer must run and onOpen must fire before send is used. After a hello
 * arrives, a Handler posts a ping every five seconds while a socket is held. Each failure
 * schedules a reconnect two seconds later, up to five times, and a successful open resets that
 * count.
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

    private static final String TAG = "CKSignalingClient";
    private WebSocket mSocket;
    private CKSignalingClientObserver ckSignalingClientObserver;
    private String token;
    /**
     * Counts reconnect attempts; incremented in retry and reset to 0 when a connection opens.
     */
    private int retryCount = 0;
    private static final int retryMax = 5;
    /**
     * Signaling server address; the token is added as its query.
     */
    public static String signalServerUrl = "wss://rtc.signal.example/signal";

    /**
     * Constructor
     *
     */
    public CKSignalingClient(CKSignalingClientObserver ckSignalingClientObserver,String token) {
        this.ckSignalingClientObserver = ckSignalingClientObserver;
        this.token = token;
    }

    /**
     * Create a webSocket object and connect it to the signaling server
     *
     */
    public void connectToSignalServer() {
        // A new client is built for each attempt, with five-second connect, read and write
        // timeouts.
        OkHttpClient mOkHttpClient = new OkHttpClient
                .Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        SignalingWebSocketListener socketListener = new SignalingWebSocketListener();
        Request request = new Request
                .Builder()
                .url(signalServerUrl + "?token=" + token)
                .build();
        // The returned socket is not kept here; mSocket is assigned only once onOpen is called.
        mOkHttpClient.newWebSocket(request, socketListener);
    }

    /**
     * Disconnect webSocket
     * close
     */
    public void close() {
        // 1001 is the WebSocket "going away" close code.
        if (mSocket != null) mSocket.close(1001, "close");
        // The heartbeat and any pending retry end with the connection.
        mHandler.removeCallbacksAndMessages(null);
    }
    private final class SignalingWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            Log.d(TAG, "onOpen retryCount:"+retryCount);
            // Resetting here gives a connection that opens and later fails the full five retries
            // again.
            retryCount = 0;
            mSocket = webSocket;
            ckSignalingClientObserver.onConnectStatusChanged(true);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            try{
                Log.d(TAG, "mSocket\u2B55\uFE0FS: "+text);

                // A cmd that matches no case is ignored. The payload is read from the field named
                // playload.
                Message msg = new Gson().fromJson(text, Message.class);
                switch (msg.cmd){
                    case "h":
                        Hello hello = new Gson().fromJson(msg.playload, Hello.class);
                        ckSignalingClientObserver.onReceiveHello(hello);
                        // The heartbeat starts only when a hello message arrives, not when the
                        // socket opens.
                        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);//start ping
                        break;
                    case "peer.join":
                        JoinRoomResponse joinRoomResponse = new Gson().fromJson(msg.playload, JoinRoomResponse.class);
                        ckSignalingClientObserver.onReceiveJoinSuccess(joinRoomResponse);
                        break;
                    case "rtc.ready_to_receive_offer":
                        // Only the "from" object inside the payload is decoded into the Peer.
                        Peer targetPeer = new Gson().fromJson(msg.playload.getAsJsonObject().get("from"), Peer.class);
                        ckSignalingClientObserver.onReceiveRemoteRequestForSdp(targetPeer);
                        break;
                    case "rtc.sdp.offer":
                        SdpRemote sdpOfferRemote = new Gson().fromJson(msg.playload, SdpRemote.class);
                        ckSignalingClientObserver.onReceiveRemoteSdp(sdpOfferRemote, SessionDescription.Type.OFFER);
                        break;
                    case "rtc.sdp.answer":
                        SdpRemote sdpAnswerRemote = new Gson().fromJson(msg.playload, SdpRemote.class);
                        ckSignalingClientObserver.onReceiveRemoteSdp(sdpAnswerRemote, SessionDescription.Type.ANSWER);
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
                    case "peer.meta" :
                        Log.d(TAG, "peer.meta: ");
                        JsonObject payloadJson = msg.playload.getAsJsonObject();
                        // Reads from.meta.media. If any level is missing, an exception is thrown
                        // and the catch below logs it.
                        JsonObject mediaJson = payloadJson.getAsJsonObject("from").getAsJsonObject("meta").getAsJsonObject("media");
                        ckSignalingClientObserver.onpeerMetaUpdate(mediaJson);

                }
            }catch (Exception e){
                // Any decoding or observer exception is logged, and that message is dropped; the
                // socket stays open.
                Log.d(TAG, "recived Msg exception: "+e);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            // A normal close only reports the disconnect; reconnecting happens only through
            // onFailure.
            ckSignalingClientObserver.onConnectStatusChanged(false);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            ckSignalingClientObserver.onError(CKErrorType.ERR_SIGNALING_FAILURED);
            // Trace: the first failure has count 0 and retry raises it to 1. Each failed reconnect
            // adds one more, so the sixth consecutive failure sees 5, reports this extra error,
            // and retry then stops at 6.
            if (retryCount == retryMax) {
                ckSignalingClientObserver.onError(CKErrorType.ERR_SIGNALING_FAILURED_FIVE_TIMES);
            }
            retry();
        }
    }
    public interface CKSignalingClientObserver {
        void onReceiveHello(Hello hello);
        void onReceiveJoinSuccess(JoinRoomResponse response);
        void onReceiveRemoteRequestForSdp(Peer peer);
        void onReceiveRemoteSdp(SdpRemote sdpRemote, SessionDescription.Type type);
        void onReceiveRemoteICE(IceCandidateRemote iceCandidateRemote);
        void onReceiveRemoteJoin();
        void onReceiveRemoteLeave();
        void onConnectStatusChanged(Boolean connectStatus);
        void onpeerMetaUpdate(JsonObject payloadJson);
        void onError(CKErrorType errorType);

    }
    private long sendTime=0L;
    private Handler mHandler = new Handler();
    /**
     * 5000 ms, used both as the repost delay and as the minimum gap between pings.
     */
    private static final long HEART_BEAT_RATE = 5*1000;//Each interval is 5 seconds


    //Send a heartbeat packet to maintain a long connection
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            if(mSocket!=null){
                // Skips the ping if one was sent under five seconds ago but still reposts itself;
                // the loop ends once mSocket is null or close removes the callbacks.
                if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) {
                    String msg = makePing();
                    // The ping body is the JSON object {"c":"p"} built by makePing.
                    mSocket.send(msg);
                    sendTime = System.currentTimeMillis();
                }
                //Cycle Heartbeat
                mHandler.postDelayed(this, HEART_BEAT_RATE);
            }
        }
    };

    public void sendJoinChannel (String ikRoomId,Meta meta){
        JoinRoomRequest joinReq=new JoinRoomRequest(ikRoomId, meta);
        JsonElement json = new Gson().toJsonTree(joinReq);
        send("peer.join", json);
    }

    public void sendReadyToReceiveOffer (List<Peer> peers,String myId){
        for (Peer peer : peers) {
           // Skips the local peer. For every other peer it sends one request and notifies the
           // observer once.
           if(!peer.id.equals(myId)){
                MsgToRequst toReq = new MsgToRequst(peer.id);
                JsonElement json = new Gson().toJsonTree(toReq);
                send("rtc.ready_to_receive_offer", json);
                ckSignalingClientObserver.onReceiveRemoteJoin();
           }
        }
    }

    public void send(String type, JsonElement msgToSend) {
        Message msg = new Message(type, msgToSend);
        String sendMsg = new Gson().toJson(msg);
        Log.d(TAG, "mSocket\uD83D\uDFE2L: "+sendMsg);
        // Requires mSocket to have been set by onOpen.
        mSocket.send(sendMsg);
    }

    //build ping message
    private String makePing(){
        Map<String,Object> mapHead=new HashMap<String,Object>();
        mapHead.put("c","p");
        return buildRequestParams(mapHead);
    }
    public static String buildRequestParams(Object args) {
        return new Gson().toJson(args);
    }

    public void retry() {
        retryCount++;
        // Attempts beyond retryMax are not scheduled at all.
        if (retryCount <= retryMax) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clearing the socket first lets the heartbeat loop stop on its next tick
                    // until the new connection's onOpen assigns a socket again.
                    mSocket = null;
                    connectToSignalServer();
                }
            }, 2000);
        }
    }
}
