// Stand-in for WebRTC's CameraVideoCapturer (org.webrtc): a camera capturer without a camera.
package org.webrtc;

public class CameraVideoCapturer extends VideoCapturer {
    public interface CameraEventsHandler {
    }

    public interface CameraSwitchHandler {
    }

    public void switchCamera(CameraSwitchHandler handler) {
    }
}
