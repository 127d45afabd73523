package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the WebRTC engine's PeerConnection (the engine is not rebuilt here). It negotiates in
 * text alone: a description has one m= line per added track, with its kind, track id and stream id;
 * each description is kept at once; one host candidate is gathered per local m= line; CONNECTED is
 * reported once both descriptions are set and a remote candidate has been added. No media flows.
 * Observer callbacks run after the call returns, on a thread of the stand-in's own.
 */
public class PeerConnection {

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    public enum ContinualGatheringPolicy {
        GATHER_CONTINUALLY
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_REMOTE_OFFER
    }

    public enum IceGatheringState {
        GATHERING,
        COMPLETE
    }

    public enum IceConnectionState {
        CONNECTED
    }

    public enum PeerConnectionState {
        CONNECTED
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable, "PeerConnection");
        t.setDaemon(true);
        return t;
    });
    private final long sessionId = new Random().nextInt(Integer.MAX_VALUE);
    private final Map<MediaStreamTrack, String> localTracks = new LinkedHashMap<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean remoteCandidateAdded;
    // Read and written on the stand-in's thread alone.
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Unlike WebRTC's PeerConnection, which returns an RtpSender and keeps every stream id, this
     * returns nothing and keeps only the first id, so an empty list throws.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (localTracks) {
            localTracks.put(track, streamIds.get(0));
        }
    }

    /**
     * The constraints are ignored here, whereas the engine applies them to the offer or answer it
     * creates.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, describe());
        thread.execute(() -> sdpObserver.onCreateSuccess(offer));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, describe());
        thread.execute(() -> sdpObserver.onCreateSuccess(answer));
    }

    /**
     * Every description is taken and reported as set, with no check of the signaling state; the
     * engine rejects a description given out of order through onSetFailure.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        thread.execute(() -> {
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            int index = 0;
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("m=")) {
                    // The candidates are fixed loopback host ones, and the RTCConfiguration's ICE
                    // servers are never used, unlike the engine, which gathers from the network
                    // interfaces and the STUN and TURN servers.
                    observer.onIceCandidate(new IceCandidate(kindOf(line), index,
                            "candidate:" + (index + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + index) + " typ host"));
                    index++;
                }
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            checkConnected();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        thread.execute(() -> {
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            Map<String, MediaStream> streams = new LinkedHashMap<>();
            String kind = null;
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("m=")) {
                    kind = kindOf(line);
                } else if (line.startsWith("a=msid:")) {
                    String[] ids = line.substring("a=msid:".length()).split(" ");
                    MediaStream stream = streams.computeIfAbsent(ids[0], MediaStream::new);
                    if ("video".equals(kind)) {
                        stream.videoTracks.add(new VideoTrack(ids[1]));
                    } else {
                        stream.audioTracks.add(new AudioTrack(ids[1]));
                    }
                }
            }
            for (MediaStream stream : streams.values()) {
                observer.onAddTrack(new RtpReceiver(), new MediaStream[]{stream});
            }
            checkConnected();
        });
    }

    /**
     * A candidate is taken only once a remote description is set.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        remoteCandidateAdded = true;
        thread.execute(this::checkConnected);
        return true;
    }

    /**
     * Only one outbound-rtp entry per local track is reported, with four members; the engine's
     * report also holds inbound, transport, codec and candidate stats.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        long timestampUs = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        for (Map.Entry<MediaStreamTrack, String> track : tracks()) {
            Map<String, Object> members = new HashMap<>();
            members.put("kind", track.getKey().kind());
            members.put("mediaType", track.getKey().kind());
            members.put("trackIdentifier", track.getKey().id());
            members.put("active", track.getKey().enabled());
            String id = "RTCOutboundRTP_" + track.getKey().id();
            stats.put(id, new RTCStats(timestampUs, "outbound-rtp", id, members));
        }
        thread.execute(() -> callback.onStatsDelivered(new RTCStatsReport(timestampUs, stats)));
    }

    public void getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        double timestamp = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<>();
        for (Map.Entry<MediaStreamTrack, String> entry : tracks()) {
            reports.add(new StatsReport("ssrc_" + entry.getKey().id() + "_send", "ssrc", timestamp, new StatsReport.Value[]{
                    new StatsReport.Value("googTrackId", entry.getKey().id()),
                    new StatsReport.Value("mediaType", entry.getKey().kind()),
                    new StatsReport.Value("trackEnabled", String.valueOf(entry.getKey().enabled()))}));
        }
        thread.execute(() -> statsObserver.onComplete(reports.toArray(new StatsReport[0])));
    }

    /**
     * Only the callback thread is stopped, which drops callbacks still queued; there is no native
     * connection to free.
     */
    public void dispose() {
        thread.shutdownNow();
    }

    private List<Map.Entry<MediaStreamTrack, String>> tracks() {
        synchronized (localTracks) {
            return new ArrayList<>(localTracks.entrySet());
        }
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (Map.Entry<MediaStreamTrack, String> track : tracks()) {
            sdp.append("m=").append(track.getKey().kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("a=mid:").append(track.getKey().kind()).append("\r\n")
                    .append("a=msid:").append(track.getValue()).append(' ').append(track.getKey().id()).append("\r\n");
        }
        return sdp.toString();
    }

    private static String kindOf(String mediaLine) {
        return mediaLine.substring(2, mediaLine.indexOf(' '));
    }

    private void checkConnected() {
        if (!connected && localDescription != null && remoteDescription != null && remoteCandidateAdded) {
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
    }
}
