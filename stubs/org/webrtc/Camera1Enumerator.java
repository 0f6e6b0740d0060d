// Stand-in for WebRTC's Camera1Enumerator (org.webrtc): names one front and one back camera.
package org.webrtc;

public class Camera1Enumerator {
    public String[] getDeviceNames() {
        return new String[] {"front", "back"};
    }

    public boolean isFrontFacing(String deviceName) {
        return "front".equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer();
    }
}
