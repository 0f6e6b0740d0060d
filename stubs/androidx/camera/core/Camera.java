// Stand-in for CameraX's Camera (androidx.camera:camera-core, old API): the bound camera, no device behind it.
package androidx.camera.core;

public class Camera {
    private final CameraControl control = new CameraControl();

    public CameraControl getCameraControl() {
        return control;
    }
}
