// Stand-in for WebRTC's RtpReceiver (org.webrtc).
package org.webrtc;

public class RtpReceiver {
}
