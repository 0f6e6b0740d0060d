// Stand-in for WebRTC's legacy StatsObserver (org.webrtc).
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
