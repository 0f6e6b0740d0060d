// Stand-in for WebRTC's SurfaceTextureHelper (org.webrtc).
package org.webrtc;

public class SurfaceTextureHelper {
    /**
     * Never null and starts no thread, unlike WebRTC.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
