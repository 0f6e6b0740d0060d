// Stand-in for CameraX's ImageProxy (androidx.camera:camera-core, old API): a camera frame.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy {
    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }

    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    PlaneProxy[] getPlanes();

    void close();
}
