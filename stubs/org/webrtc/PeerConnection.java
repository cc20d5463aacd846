/*
 * Stand-in for WebRTC's org.webrtc.PeerConnection (libwebrtc's native engine can't run here). It
 * writes a plain SDP offer, answers createOffer and the set-description calls through the
 * SdpObserver, gathers a host candidate and one relay candidate per TURN server, and once both
 * descriptions are set reports the ICE connection as connected, opens the data channels the app
 * created and reports the far end's stream. No media or data crosses any network: a peer is found
 * by the session id of its offer (the o= line), so that the far end of a run can read what the
 * app sent and hand it messages. Callbacks run on the connection's own thread, as WebRTC's
 * signalling thread does.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.urls = new ArrayList<>();
            this.urls.add(uri);
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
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
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * Not in WebRTC: each connection whose local description was set stays listed here under its
     * o= session id, even after dispose, so a run can reach either end.
     */
    private static final Map<String, PeerConnection> bySessionId = new ConcurrentHashMap<>();
    private static final Random random = new Random();

    private final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor();
    private final String sessionId = String.valueOf(Math.abs(random.nextLong()));
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> localCandidates = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile boolean disposed;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    /** The connection whose local offer carries this o= session id, or null. */
    public static PeerConnection findBySessionId(String sessionId) {
        return sessionId == null ? null : bySessionId.get(sessionId);
    }

    public List<DataChannel> getDataChannels() {
        return new ArrayList<>(dataChannels);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, init);
        dataChannels.add(channel);
        return channel;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * Unlike WebRTC, the offer is fixed text: Opus 111, VP8 96 and H264 102 whatever the encoder
     * factory supports, one ice-ufrag and ice-pwd for all m= sections, and only the mandatory
     * OfferToReceiveAudio and OfferToReceiveVideo constraints read.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> {
            boolean sendAudio = false;
            boolean sendVideo = false;
            for (MediaStream stream : localStreams) {
                sendAudio |= !stream.audioTracks.isEmpty();
                sendVideo |= !stream.videoTracks.isEmpty();
            }
            boolean recvAudio = constraints != null && constraints.isTrue("OfferToReceiveAudio");
            boolean recvVideo = constraints != null && constraints.isTrue("OfferToReceiveVideo");
            StringBuilder sdp = new StringBuilder();
            line(sdp, "v=0");
            line(sdp, "o=- " + sessionId + " 2 IN IP4 127.0.0.1");
            line(sdp, "s=-");
            line(sdp, "t=0 0");
            List<String> mids = new ArrayList<>();
            StringBuilder media = new StringBuilder();
            String ufrag = token(4);
            String pwd = token(24);
            if (sendAudio || recvAudio) {
                mids.add(String.valueOf(mids.size()));
                line(media, "m=audio 9 UDP/TLS/RTP/SAVPF 111");
                mediaLines(media, mids, ufrag, pwd, direction(sendAudio, recvAudio));
                line(media, "a=rtpmap:111 opus/48000/2");
            }
            if (sendVideo || recvVideo) {
                mids.add(String.valueOf(mids.size()));
                line(media, "m=video 9 UDP/TLS/RTP/SAVPF 96 102");
                mediaLines(media, mids, ufrag, pwd, direction(sendVideo, recvVideo));
                line(media, "a=rtpmap:96 VP8/90000");
                line(media, "a=rtpmap:102 H264/90000");
            }
            if (!dataChannels.isEmpty()) {
                mids.add(String.valueOf(mids.size()));
                line(media, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel");
                line(media, "c=IN IP4 0.0.0.0");
                line(media, "a=ice-ufrag:" + ufrag);
                line(media, "a=ice-pwd:" + pwd);
                line(media, "a=setup:actpass");
                line(media, "a=mid:" + mids.get(mids.size() - 1));
                line(media, "a=sctp-port:5000");
            }
            if (config.bundlePolicy == BundlePolicy.MAXBUNDLE && !mids.isEmpty()) {
                line(sdp, "a=group:BUNDLE " + String.join(" ", mids));
            }
            sdp.append(media);
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    /**
     * Checks only for an o= line and ignores the description's type, where WebRTC parses the whole
     * SDP and checks it against the signalling state; a repeat call signals again but gathers and
     * connects only once.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        run(() -> {
            String id = sessionIdOf(sdp.description);
            if (id == null) {
                sdpObserver.onSetFailure("SessionDescription is missing the o= line");
                return;
            }
            localDescription = sdp;
            bySessionId.put(id, this);
            observer.onSignalingChange(remoteDescription == null ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            gatherCandidates();
            connectIfReady();
        });
    }

    /**
     * The only parse check is a leading v=0, where WebRTC fails on any malformed SDP.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        run(() -> {
            if (sdp.description == null || !sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription");
                return;
            }
            remoteDescription = sdp;
            observer.onSignalingChange(localDescription == null ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (disposed || remoteDescription == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    /**
     * Far fewer stats than WebRTC: while connected, a transport under the fixed id
     * RTCTransport_audio_1 and a pair of the first local and first remote candidates; always one
     * entry per data channel, keyed by its index; no media stats.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        run(() -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            long now = System.currentTimeMillis();
            String localId = localCandidates.isEmpty() ? null : "RTCIceCandidate_" + foundation(localCandidates.get(0));
            String remoteId = remoteCandidates.isEmpty() ? null : "RTCIceCandidate_" + foundation(remoteCandidates.get(0)) + "r";
            if (iceConnectionState == IceConnectionState.CONNECTED && localId != null && remoteId != null) {
                String pairId = "RTCIceCandidatePair_" + localId.substring(16) + "_" + remoteId.substring(16);
                Map<String, Object> transport = new HashMap<>();
                transport.put("selectedCandidatePairId", pairId);
                transport.put("dtlsState", "connected");
                stats.put("RTCTransport_audio_1", new RTCStats("RTCTransport_audio_1", transport));
                Map<String, Object> pair = new HashMap<>();
                pair.put("localCandidateId", localId);
                pair.put("remoteCandidateId", remoteId);
                pair.put("state", "succeeded");
                stats.put(pairId, new RTCStats(pairId, pair));
                stats.put(localId, new RTCStats(localId, candidateMembers(localCandidates.get(0), false)));
                stats.put(remoteId, new RTCStats(remoteId, candidateMembers(remoteCandidates.get(0), true)));
            }
            for (DataChannel channel : dataChannels) {
                Map<String, Object> members = new HashMap<>();
                members.put("label", channel.label());
                members.put("state", channel.state().name().toLowerCase(Locale.US));
                members.put("messagesSent", channel.getMessagesSent());
                members.put("bytesSent", channel.getBytesSent());
                String key = "RTCDataChannel_" + dataChannels.indexOf(channel);
                stats.put(key, new RTCStats(key, members));
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        iceConnectionState = IceConnectionState.CLOSED;
        for (DataChannel channel : dataChannels) {
            channel.setState(DataChannel.State.CLOSED);
        }
        signalingThread.shutdown();
    }

    private void run(Runnable task) {
        if (disposed) {
            return;
        }
        signalingThread.execute(() -> {
            if (!disposed) {
                task.run();
            }
        });
    }

    private void gatherCandidates() {
        if (!localCandidates.isEmpty()) {
            return;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int hostPort = 50000 + (int) (Long.parseLong(sessionId) % 10000);
        addLocalCandidate("candidate:1 1 udp 2122260223 127.0.0.1 " + hostPort + " typ host generation 0");
        int n = 2;
        for (IceServer server : config.iceServers) {
            for (String url : server.urls) {
                if (url.startsWith("turn:") || url.startsWith("turns:")) {
                    String hostAndPort = url.substring(url.indexOf(':') + 1);
                    int query = hostAndPort.indexOf('?');
                    if (query >= 0) {
                        hostAndPort = hostAndPort.substring(0, query);
                    }
                    int colon = hostAndPort.lastIndexOf(':');
                    String host = colon > 0 ? hostAndPort.substring(0, colon) : hostAndPort;
                    String port = colon > 0 ? hostAndPort.substring(colon + 1) : "3478";
                    addLocalCandidate("candidate:" + n++ + " 1 udp 41885439 " + host + " " + port
                            + " typ relay raddr 127.0.0.1 rport " + hostPort + " generation 0");
                }
            }
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void addLocalCandidate(String sdp) {
        IceCandidate candidate = new IceCandidate("0", 0, sdp);
        localCandidates.add(candidate);
        observer.onIceCandidate(candidate);
    }

    /**
     * Connects as soon as both descriptions are set, without ICE checks; only the channels this
     * end created open, onDataChannel and onAddTrack never fire, and the far end's stream is built
     * from its sendrecv or sendonly sections.
     */
    private void connectIfReady() {
        if (localDescription == null || remoteDescription == null || iceConnectionState != IceConnectionState.NEW) {
            return;
        }
        iceConnectionState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        iceConnectionState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onIceConnectionReceivingChange(true);
        for (DataChannel channel : dataChannels) {
            channel.setState(DataChannel.State.OPEN);
        }
        String remote = remoteDescription.description;
        boolean audio = sends(remote, "audio");
        boolean video = sends(remote, "video");
        if (audio || video) {
            MediaStream stream = new MediaStream(sessionIdOf(remote) == null ? "remote" : "stream_" + sessionIdOf(remote));
            if (audio) {
                stream.addTrack(new AudioTrack("audio_" + stream.getId()));
            }
            if (video) {
                stream.addTrack(new VideoTrack("video_" + stream.getId()));
            }
            observer.onAddStream(stream);
        }
    }

    /** Whether the far end sends this kind of media: its m= section says sendrecv or sendonly. */
    private static boolean sends(String sdp, String kind) {
        String[] sections = sdp.split("\r\nm=");
        for (int i = 1; i < sections.length; i++) {
            if (sections[i].startsWith(kind + " ")) {
                return sections[i].contains("a=sendrecv") || sections[i].contains("a=sendonly");
            }
        }
        return false;
    }

    private static String sessionIdOf(String sdp) {
        if (sdp == null) {
            return null;
        }
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("o=")) {
                String[] parts = line.split(" ");
                return parts.length > 1 ? parts[1] : null;
            }
        }
        return null;
    }

    private static String foundation(IceCandidate candidate) {
        String sdp = candidate.sdp.startsWith("candidate:") ? candidate.sdp.substring(10) : candidate.sdp;
        int space = sdp.indexOf(' ');
        return space > 0 ? sdp.substring(0, space) : sdp;
    }

    private static Map<String, Object> candidateMembers(IceCandidate candidate, boolean isRemote) {
        String[] parts = candidate.sdp.split(" ");
        Map<String, Object> members = new HashMap<>();
        members.put("isRemote", isRemote);
        if (parts.length > 7) {
            members.put("protocol", parts[2]);
            members.put("ip", parts[4]);
            members.put("port", parts[5]);
            members.put("candidateType", parts[7]);
        }
        return members;
    }

    private static String direction(boolean send, boolean receive) {
        if (send && receive) {
            return "a=sendrecv";
        }
        return send ? "a=sendonly" : "a=recvonly";
    }

    private static void mediaLines(StringBuilder sdp, List<String> mids, String ufrag, String pwd, String direction) {
        line(sdp, "c=IN IP4 0.0.0.0");
        line(sdp, "a=ice-ufrag:" + ufrag);
        line(sdp, "a=ice-pwd:" + pwd);
        line(sdp, "a=setup:actpass");
        line(sdp, "a=mid:" + mids.get(mids.size() - 1));
        line(sdp, direction);
        line(sdp, "a=rtcp-mux");
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
