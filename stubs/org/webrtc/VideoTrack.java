// Stand-in for WebRTC's VideoTrack (org.webrtc): no frames reach the sinks.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    public void addSink(VideoSink sink) {
    }

    public void removeSink(VideoSink sink) {
    }
}
