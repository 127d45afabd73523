package com.veltania.irtc.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Replacement for the signaling server and the log server, which are not to be had here: one local
 * server whose WebSocket paths serve both. The log path records every message that reaches it, in
 * order. The signaling path speaks the library's protocol and routes what it gets between the
 * sockets of a room; nothing is canned. It is started once and kept up, since CKLogReport
 * reconnects at once and without end while its server is down.
 */
public final class StubServers {
    private static StubServers running;

    /** Every message that reached the log path, in order. */
    public final List<String> logMessages = Collections.synchronizedList(new ArrayList<>());
    /** Every message that reached the signaling path, in order. */
    public final List<String> signalMessages = Collections.synchronizedList(new ArrayList<>());
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Map<String, Member>> rooms = new LinkedHashMap<>();

    private static final class Member {
        final WebSocket socket;
        final JsonObject peer;

        Member(WebSocket socket, JsonObject peer) {
            this.socket = socket;
            this.peer = peer;
        }
    }

    public static synchronized StubServers start() throws IOException {
        if (running == null) {
            running = new StubServers();
        }
        return running;
    }

    private StubServers() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/log")) {
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onMessage(WebSocket webSocket, String text) {
                            logMessages.add(text);
                        }

                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            webSocket.close(code, reason);
                        }
                    });
                }
                if (request.getPath().startsWith("/signal")) {
                    return new MockResponse().withWebSocketUpgrade(new SignalingPeer());
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
    }

    public String logUrl() {
        return "ws://" + server.getHostName() + ":" + server.getPort() + "/log";
    }

    public String signalUrl() {
        return "ws://" + server.getHostName() + ":" + server.getPort() + "/signal";
    }

    /** The log messages whose action is the given one. */
    public List<String> logMessages(String action) {
        List<String> found = new ArrayList<>();
        synchronized (logMessages) {
            for (String message : logMessages) {
                if (JsonParser.parseString(message).getAsJsonArray().get(0).getAsString().equals(action)) {
                    found.add(message);
                }
            }
        }
        return found;
    }

    private static void send(WebSocket socket, String command, JsonObject payload) {
        JsonObject message = new JsonObject();
        message.addProperty("c", command);
        message.add("p", payload);
        socket.send(message.toString());
    }

    /** One signaling socket and the peer that it stands for. */
    private final class SignalingPeer extends WebSocketListener {
        private final String id = UUID.randomUUID().toString();
        private String room;
        private JsonObject peer;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            JsonObject hello = new JsonObject();
            hello.addProperty("id", id);
            hello.addProperty("sfu", false);
            send(webSocket, "h", hello);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            signalMessages.add(text);
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            String command = message.get("c").getAsString();
            JsonObject payload = message.has("p") ? message.getAsJsonObject("p") : null;
            switch (command) {
                case "peer.join":
                    join(webSocket, payload);
                    break;
                case "rtc.ready_to_receive_offer":
                case "rtc.sdp.offer":
                case "rtc.sdp.answer":
                case "rtc.ice.candidate":
                    Member to = member(payload.remove("to").getAsString());
                    payload.add("from", peer);
                    if (to != null) {
                        send(to.socket, command, payload);
                    }
                    break;
                case "peer.meta":
                    peer.add("meta", payload);
                    JsonObject from = new JsonObject();
                    from.addProperty("id", id);
                    from.add("meta", payload);
                    JsonObject update = new JsonObject();
                    update.add("from", from);
                    toOthers("peer.meta", update);
                    break;
                default:
                    // Pings ("p") are taken and dropped.
            }
        }

        /** Under the rooms' lock, so that the join's answer goes out before anything that the room sends on. */
        private void join(WebSocket webSocket, JsonObject request) {
            room = request.get("name").getAsString();
            peer = new JsonObject();
            peer.addProperty("id", id);
            peer.add("meta", request.get("meta"));
            peer.addProperty("since", System.currentTimeMillis() / 1000);

            JsonObject iceServer = new JsonObject();
            JsonArray urls = new JsonArray();
            urls.add("stun:" + server.getHostName() + ":" + server.getPort());
            iceServer.add("urls", urls);
            iceServer.addProperty("username", id);
            iceServer.addProperty("credential", UUID.randomUUID().toString());
            JsonArray iceServers = new JsonArray();
            iceServers.add(iceServer);

            synchronized (rooms) {
                Map<String, Member> members = rooms.computeIfAbsent(room, name -> new LinkedHashMap<>());
                members.put(id, new Member(webSocket, peer));
                JsonArray peers = new JsonArray();
                for (Member member : members.values()) {
                    peers.add(member.peer);
                }
                JsonObject channel = new JsonObject();
                channel.addProperty("name", room);
                channel.add("peers", peers);
                channel.addProperty("since", peers.get(0).getAsJsonObject().get("since").getAsInt());
                channel.addProperty("transaction", UUID.randomUUID().toString());

                JsonObject response = new JsonObject();
                response.add("iceServers", iceServers);
                response.add("channel", channel);
                send(webSocket, "peer.join", response);
                toOthers("peer.new", fromPeer());
            }
        }

        private JsonObject fromPeer() {
            JsonObject payload = new JsonObject();
            payload.add("from", peer);
            return payload;
        }

        private Member member(String peerId) {
            synchronized (rooms) {
                return room == null ? null : rooms.get(room).get(peerId);
            }
        }

        private void toOthers(String command, JsonObject payload) {
            List<Member> others = new ArrayList<>();
            synchronized (rooms) {
                if (room != null) {
                    others.addAll(rooms.get(room).values());
                }
            }
            for (Member member : others) {
                if (member.peer != peer) {
                    send(member.socket, command, payload);
                }
            }
        }

        private void leave() {
            synchronized (rooms) {
                if (room != null) {
                    toOthers("peer.leave", fromPeer());
                    rooms.get(room).remove(id);
                    room = null;
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
            leave();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            leave();
        }
    }
}
