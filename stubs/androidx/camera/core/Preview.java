// Stand-in for CameraX's Preview (androidx.camera:camera-core, old API): no frames reach the surface.
package androidx.camera.core;

public class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
    }
}
