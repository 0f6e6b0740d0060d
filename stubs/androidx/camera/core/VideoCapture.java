// Stand-in for CameraX's VideoCapture (androidx.camera:camera-core, old API): a recording leaves an empty file and is reported saved on stop.
package androidx.camera.core;

import android.util.Size;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public class VideoCapture extends UseCase {
    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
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
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setVideoFrameRate(int frameRate) {
            return this;
        }

        public Builder setBitRate(int bitRate) {
            return this;
        }

        public VideoCapture build() {
            return new VideoCapture();
        }
    }

    private Executor executor;
    private OnVideoSavedCallback callback;

    /**
     * Unlike CameraX, nothing is recorded: the file is only created empty, and saved is reported
     * on stopRecording through this executor.
     */
    public void startRecording(OutputFileOptions options, Executor executor, OnVideoSavedCallback callback) {
        try {
            new FileOutputStream(options.file).close();
        } catch (IOException e) {
            executor.execute(() -> callback.onError(4 /* ERROR_FILE_IO */, e.getMessage(), e));
            return;
        }
        this.executor = executor;
        this.callback = callback;
    }

    public void stopRecording() {
        OnVideoSavedCallback saved = callback;
        if (saved == null) return;
        callback = null;
        executor.execute(() -> saved.onVideoSaved(new OutputFileResults()));
    }
}
