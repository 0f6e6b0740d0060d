// Stand-in for WebRTC's CapturerObserver (org.webrtc).
package org.webrtc;

public interface CapturerObserver {
}
