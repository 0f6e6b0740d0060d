// Stand-in for CameraX's ImageInfo (androidx.camera:camera-core, old API).
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
