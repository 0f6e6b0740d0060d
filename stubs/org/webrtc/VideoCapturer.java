// Stand-in for WebRTC's VideoCapturer (org.webrtc): captures nothing.
package org.webrtc;

/**
 * A class here; WebRTC declares an interface.
 */
public class VideoCapturer {
    public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {
    }

    public void startCapture(int width, int height, int framerate) {
    }

    public void stopCapture() {
    }

    public void dispose() {
    }

    public boolean isScreencast() {
        return false;
    }
}
