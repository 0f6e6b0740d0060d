// Stand-in for WebRTC's VideoSink (org.webrtc).
package org.webrtc;

public interface VideoSink {
}
