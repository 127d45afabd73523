/*
 * Sends diagnostics for one peer connection to a log server over a WebSocket, each message a JSON
 * array of action, peer connection id, payload and send time. The constructor starts the
 * connection, and until the listener's onOpen stores the socket, send() queues each serialized
 * message in cacheData; onOpen then sends the queue in order. Stats are reduced before sending:
 * each report is compared with the previous reduced result held in oldStats, and members equal to
 * it are left out. send(), close() and the flush in onOpen share the object lock, and closed makes
 * a socket that opens after close() shut at once.
 */
package com.veltania.irtc;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltania.irtc.model.Sdp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.webrtc.RTCStats;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class CKLogReport {
    private static final String TAG = "CKLogReport";
    /**
     * Null until onOpen runs, and again after close(), reConnect() or a failure; while it is null,
     * send() queues instead of sending.
     */
    private WebSocket logReportSocket;
    /**
     * Serialized messages waiting for a connection, in the order send() produced them.
     */
    private List<String> cacheData = new ArrayList<>();
    public String peerConnectionId;
    /**
     * The last reduced result from either stats method, which the next report is compared against.
     */
    private JsonObject oldStats;
    private JsonObject oldStatsRepot;
    private boolean hasConnected;
    private boolean closed;
    /**
     * Log server address.
     */
    public static String logServerUrl = "wss://rtc.example/log";

    /**
     * Connects at construction, so reports sent right after are queued rather than lost.
     */
    public CKLogReport(String peerConnectionId) {
        this.peerConnectionId = peerConnectionId;
        connectToServer();
    }

    /**
     * The socket returned by newWebSocket is not kept; logReportSocket is set only when the
     * listener's onOpen fires. The User-Agent joins the SDK name, the Android release and the
     * WebRTC build.
     */
    public void connectToServer() {
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5,TimeUnit.SECONDS)
                .build();
        ReportWebSocketListener socketListener = new ReportWebSocketListener();

        String sdkVersion = "iRTC/0.18";
        final String OS = "Android/"+ Build.VERSION.RELEASE;
        String webrtcVersion = "webrtc/m84";
        String ua = sdkVersion + " " + OS + " " + webrtcVersion;
        Request request = new Request.Builder()
                .url(logServerUrl)
                .addHeader("User-Agent", ua)
                .build();
        mOkHttpClient.newWebSocket(request, socketListener);
    }

    /**
     * Only acts while a socket is held: it closes that socket and opens a new one, and onOpen of
     * the new one fills the field again.
     */
    public void reConnect() {
        if (logReportSocket != null) {
            logReportSocket.close(1001, "release");
            logReportSocket = null;
            connectToServer();
        }
    }

    /**
     * Takes the same lock as send() and onOpen, so a flush in progress finishes first; messages
     * still in cacheData stay there.
     */
    public synchronized void close() {
        closed = true;
        if (logReportSocket != null) {
            logReportSocket.close(1001, "release");
            logReportSocket = null;
        }
    }

    private final class ReportWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // Held against send() on other threads, so nothing is added to cacheData mid-flush.
            synchronized (CKLogReport.this) {
                // A socket that opens after close() is closed at once, with nothing sent.
                if (closed) {
                    webSocket.close(1001, "release");
                    return;
                }
                logReportSocket = webSocket;
                // flush reports queued while the socket was not connected
                for (String msg : cacheData) {
                    logReportSocket.send(msg);
                }
                cacheData = new ArrayList<>();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            // Clearing the field makes send() queue again while the new connection started on the
            // next line is pending.
            logReportSocket = null;
            connectToServer();
        }
    }

    /**
     * The reduced object becomes the base for the next call and is sent as "getstats".
     */
    public void statsReport(Map<String, RTCStats> stats) {
        oldStats = deltaCompression(oldStats, stats);
        send("getstats", oldStats);
    }

    public void statsListReport(StatsReport[] stats) {
        // An exception in this reduction reaches the caller, since that method has no outer catch.
        oldStats = deltaCompressionForStatsReport(oldStats, stats);
        send("getstats", oldStats);
    }

    public void sendSdp(String event, SessionDescription sessionDescription) {
        Sdp sdp = new Sdp(sessionDescription.type.toString(), sessionDescription.description);
        send(event,sdp);
    }

    /**
     * Example: send("getstats", obj) produces ["getstats", peerConnectionId, {...}, current time
     * in milliseconds]. Null data sends nothing; any exception is logged and that message is lost.
     */
    public synchronized void send(String action, Object data) {
        try {
            if (data == null) {
                return;
            }
            List<Object> msg = Arrays.asList(
                    action,
                    peerConnectionId,
                    data,
                    System.currentTimeMillis()
            );

            String jsonMsg = new Gson().toJson(msg);

            if (logReportSocket != null ) {
                logReportSocket.send(jsonMsg);
            } else {
                cacheData.add(jsonMsg);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Copies each entry's members object onto the entry itself, keeping only members that differ
     * from the same key in the previous entry with that id. Example: members {bytesSent:10,
     * packetsLost:1} against a previous entry {bytesSent:10} yields {packetsLost:1}. A failure on
     * one member keeps that member; a failure on a whole entry stops the loop and returns the
     * entries built so far.
     */
    private JsonObject deltaCompression(JsonObject oldStats, Map<String, RTCStats> stats) {
        JsonObject result = new JsonObject();

        try {
            JsonObject currentStats = new Gson().toJsonTree(stats).getAsJsonObject();
            for (String statsId : currentStats.keySet()) {
                JsonObject stat = currentStats.get(statsId).getAsJsonObject();
                JsonObject members = stat.get("members").getAsJsonObject();

                // Over a copy of the keys, since an unchanged member is removed in the loop.
                for (String key : new ArrayList<>(members.keySet())) {
                    try {
                        // With no previous entry for this id, get() returns null and the chained
                        // call throws, so the catch below keeps the member.
                        if (oldStats != null && members.get(key).equals(oldStats.get(statsId).getAsJsonObject().get(key))) {
                            members.remove(key);
                        } else {
                            stat.add(key,members.get(key));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        stat.add(key,members.get(key));
                    }
                }
                stat.remove("id");
                stat.remove("type");
                stat.remove("members");
                stat.remove("timestampUs");

                result.add(statsId,stat);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    /**
     * Flattens each report's values list of name/value pairs onto the report, keyed by name, then
     * removes the list; a value equal to the previous one is skipped with a log line.
     */
    private JsonObject deltaCompressionForStatsReport(JsonObject oldStats, StatsReport[] statsReports) {
        JsonObject result = new JsonObject();

            JsonArray currentStats = new Gson().toJsonTree(statsReports).getAsJsonArray();
            for (JsonElement entry : currentStats) {
                JsonObject stat = entry.getAsJsonObject();
                String statsId = stat.get("id").getAsString();
                JsonArray members = stat.get("values").getAsJsonArray();
                for (JsonElement mt : members) {
                    JsonObject member = mt.getAsJsonObject();
                    String key =  member.get("name").getAsString();
                    try {
                        if (oldStats != null && member.get("value").equals(oldStats.get(statsId).getAsJsonObject().get(key))) {
                            Log.e(TAG, "drop stats" + key);
                        } else {
                            stat.add(key,member.get("value"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        stat.add(key,member.get("value"));
                    }
                }
                stat.remove("values");
                stat.remove("timestampUs");

                result.add(statsId,stat);
            }

        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (logReportSocket != null) {
            logReportSocket.close(1001, "release");
            logReportSocket = null;
        }
    }
}
