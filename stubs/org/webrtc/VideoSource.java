// Stand-in for WebRTC's VideoSource (org.webrtc).
package org.webrtc;

public class VideoSource {
    /**
     * Forwards no frames, unlike WebRTC's.
     */
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
