// Stand-in for CameraX's CameraControl (androidx.camera:camera-core, old API): there is no torch here.
package androidx.camera.core;

public class CameraControl {
    public void enableTorch(boolean torch) {
    }
}
