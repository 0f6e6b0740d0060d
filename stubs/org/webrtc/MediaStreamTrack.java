// Stand-in for WebRTC's MediaStreamTrack (org.webrtc): a track that carries no media.
package org.webrtc;

public class MediaStreamTrack {
    public boolean setEnabled(boolean enable) {
        return true;
    }
}
