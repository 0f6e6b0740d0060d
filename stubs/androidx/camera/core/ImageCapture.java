// Stand-in for CameraX's ImageCapture (androidx.camera:camera-core, old API): a capture writes a small blank JPEG to the named file.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {
    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static class OutputFileResults {
    }

    public static class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static class Builder {
        private int rotation;

        public Builder setTargetRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public ImageCapture build() {
            ImageCapture capture = new ImageCapture();
            capture.rotation = rotation;
            return capture;
        }
    }

    private int rotation;

    public int getTargetRotation() {
        return rotation;
    }

    public void setTargetRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Unlike CameraX, which saves a real frame, this writes a blank 60 by 80 JPEG to the file,
     * with no rotation applied, then reports saved, or reports an error if writing fails.
     */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        executor.execute(() -> {
            Bitmap blank = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            try (OutputStream out = new FileOutputStream(options.file)) {
                blank.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (IOException e) {
                callback.onError(new ImageCaptureException("Failed to write " + options.file, e));
                return;
            }
            callback.onImageSaved(new OutputFileResults());
        });
    }
}
