// Stand-in for WebRTC's PeerConnection (org.webrtc): offers, answers and candidates are plain text; connected once both descriptions are set; no media.
package org.webrtc;

import java.util.List;

public class PeerConnection {
    public enum SignalingState { STABLE, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE }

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

        default void onConnectionChange(PeerConnectionState newState) {
        }
    }

    public static class IceServer {
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public Builder setTlsCertPolicy(TlsCertPolicy policy) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        /**
         * The servers are dropped, unlike WebRTC's configuration, which keeps them.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private static final String SDP = "v=0\r\no=- 0 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n";

    private final Observer observer;
    private SessionDescription local;
    private SessionDescription remote;
    private PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
    }

    public boolean addStream(MediaStream stream) {
        return true;
    }

    public void removeStream(MediaStream stream) {
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel();
    }

    /**
     * Answers synchronously with fixed media-less text and ignores the constraints; WebRTC calls
     * back later on its signaling thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, SDP));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null) sdpObserver.onCreateFailure("no remote offer");
        else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, SDP));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        boolean first = local == null;
        local = sdp;
        sdpObserver.onSetSuccess();
        // One fixed candidate, sent at once and only on the first local description; WebRTC
        // gathers candidates asynchronously.
        if (first) observer.onIceCandidate(new IceCandidate("0", 0, "candidate:0 1 udp 2122260223 0.0.0.0 9 typ host"));
        connectWhenReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        boolean first = remote == null;
        remote = sdp;
        sdpObserver.onSetSuccess();
        if (first) {
            MediaStream stream = new MediaStream();
            stream.addTrack(new AudioTrack());
            stream.addTrack(new VideoTrack());
            observer.onAddStream(stream);
        }
        connectWhenReady();
    }

    /**
     * Jumps to CONNECTED once both descriptions exist, without the ICE checks WebRTC runs, and
     * never connects again after close.
     */
    private void connectWhenReady() {
        if (local == null || remote == null || state != PeerConnectionState.NEW) return;
        state = PeerConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(state);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remote != null;
    }

    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        statsObserver.onComplete(new StatsReport[0]);
        return true;
    }

    public SignalingState signalingState() {
        return state == PeerConnectionState.CLOSED ? SignalingState.CLOSED : SignalingState.STABLE;
    }

    public PeerConnectionState connectionState() {
        return state;
    }

    public void close() {
        if (state == PeerConnectionState.CLOSED) return;
        state = PeerConnectionState.CLOSED;
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onConnectionChange(state);
    }

    /**
     * Only closes; WebRTC also frees native state, which leaves the object unusable.
     */
    public void dispose() {
        close();
    }
}
