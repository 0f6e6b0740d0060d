// Stand-in for CameraX's CameraSelector (androidx.camera:camera-core, old API).
package androidx.camera.core;

public class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
}
