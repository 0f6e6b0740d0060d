/*
 * Shows a back-camera preview in a PreviewView and takes stills and videos with CameraX. On
 * creation it asks for camera and audio permissions; once they are granted, a listener on the
 * provider future runs on the main thread, stores the provider, enables the orientation listener
 * and binds the use cases. On API 24 and up, preview, image capture and video capture are bound
 * together. Below that, only one capture use case is bound at a time, and the rebind methods swap
 * them while `captureMode` records which one is active. Capture callbacks run on the single-thread
 * `cameraExecutor`, and orientation changes keep the image rotation current.
 */
package com.velrito.turnover.ui.capture

import android.Manifest
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.VideoCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import com.velrito.turnover.common.extension.save
import com.velrito.turnover.common.extension.tempPathForExt
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.BitmapUtils
import com.velrito.turnover.ui.basic.BaseCameraFragment
import java.io.File
import java.util.concurrent.Executors

class CameraCustomFragment : BaseCameraFragment() {
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> by lazy { ProcessCameraProvider.getInstance(requireContext()) }
    lateinit var cameraProvider: ProcessCameraProvider
    /**
     * Runs on the main executor only after the future has completed, so `get()` returns at once.
     * Orientation callbacks also arrive on the main thread, so `bindCamera` finishes before any
     * callback can read `imageCapture`.
     */
    val runnable = Runnable {
        cameraProvider = cameraProviderFuture.get()
        orientationEventListener.enable()
        bindCamera()
    }

    lateinit var preview: Preview
    lateinit var imageCapture: ImageCapture
    lateinit var videoCapture: VideoCapture

    private val previewBuilder by lazy {
        Preview.Builder()
    }

    /**
     * Both `bindCamera` and `rebindCameraImage` reuse this builder, so every rebuilt ImageCapture
     * keeps the same settings. The rotation starts at ROTATION_0 and the orientation listener then
     * updates it.
     */
    private val imageCaptureBuilder by lazy {
        ImageCapture.Builder()
            .setTargetRotation(Surface.ROTATION_0)
            .setTargetResolution(Size(720, 1280))

    }

    /**
     * Shared by `bindCamera` and `rebindCameraVideo`, so each rebuilt VideoCapture gets the same
     * size, frame rate and bit rate.
     */
    private val videoCaptureBuilder by lazy {
        VideoCapture.Builder()
            .setTargetResolution(Size(480, 640))
            .setVideoFrameRate(20)
            .setBitRate(6291455)
    }

    /**
     * Only changes below API 24, because both rebind methods return early on newer versions.
     */
    var captureMode = CAPTURE_MODE_IMAGE

    private val cameraExecutor = Executors.newSingleThreadExecutor()

    private val orientationEventListener by lazy {
        object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                // Example: an orientation of 100 degrees gives ROTATION_270. Values of 0–44 and
                // 315–359, and ORIENTATION_UNKNOWN (-1), fall through to ROTATION_0.
                val rotation = when (orientation) {
                    in 45..134 -> Surface.ROTATION_270
                    in 135..224 -> Surface.ROTATION_180
                    in 225..314 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                // Only the still image takes this rotation; the video use case is never updated.
                imageCapture.targetRotation = rotation
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return PreviewView(requireContext())
    }

    override fun onPause() {
        super.onPause()
        orientationEventListener.disable()
    }

    override fun onResume() {
        super.onResume()
        // The listener writes to the lateinit `imageCapture`, so it may only be enabled after the
        // first bind has happened. The first enable is done by `runnable`.
        if (::imageCapture.isInitialized) {
            orientationEventListener.enable()
        }
        // Below API 24, a fragment left in video mode gets its preview and VideoCapture bound
        // again. On newer versions this call returns at once.
        if (captureMode == CAPTURE_MODE_VIDEO) {
            rebindCameraVideo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The executor is created once per fragment instance and is not recreated, so no capture
        // can start after this.
        cameraExecutor.shutdown()
    }

    // Below API 24 image and video capture are bound one at a time
    fun isNeedCaptureMode() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.N

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            if (it) {
                cameraProviderFuture.addListener(runnable, ContextCompat.getMainExecutor(requireContext()))
            } else {
                requireContext().toast("请允许权限")
                activity?.finish()
            }

        }
    }

    private fun bindCamera() {
        // The cast holds because `onCreateView` always returns a PreviewView.
        val previewView = view as PreviewView

        preview = previewBuilder.build()
        preview.setSurfaceProvider(previewView.createSurfaceProvider())

        imageCapture = imageCaptureBuilder.build()
        videoCapture = videoCaptureBuilder.build()

        // Binds all three use cases together on API 24+; older versions get preview and image
        // capture only.
        if (!isNeedCaptureMode()) {
            cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture, videoCapture)
        } else {
            cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
        }
    }

    fun rebindCameraImage() {
        if (!isNeedCaptureMode()) {
            return
        }

        // The old use cases are unbound first, so a fresh Preview is built and connected to the
        // surface again.
        cameraProvider.unbindAll()
        val previewView = view as PreviewView

        preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.createSurfaceProvider())
        imageCapture = imageCaptureBuilder.build()
        cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
        captureMode = CAPTURE_MODE_IMAGE
    }

    fun rebindCameraVideo() {
        if (!isNeedCaptureMode()) {
            return
        }

        cameraProvider.unbindAll()
        val previewView = view as PreviewView

        preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.createSurfaceProvider())
        videoCapture = videoCaptureBuilder.build()
        cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, videoCapture)
        captureMode = CAPTURE_MODE_VIDEO
    }

    override fun takePicture(fileName: File, isSuccess: (Boolean, String) -> Unit) {
        val options = ImageCapture.OutputFileOptions
            .Builder(fileName)
            .build()

        // Below API 24, video mode is switched back to image capture before `imageCapture` is
        // used.
        if (isNeedCaptureMode() && captureMode != CAPTURE_MODE_IMAGE) {
            rebindCameraImage()
        }

        // Callbacks run on a shared single-thread executor, so isSuccess runs off the main thread.
        imageCapture.takePicture(options, cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // Reads the rotation stored in the saved file. If it is nonzero, the image is
                    // decoded, rotated and written to a temporary path with the same extension,
                    // and that new path is reported. The original file is left in place.
                    val degree = BitmapUtils.readPictureDegree(fileName.path)
                    if (degree != 0) {
                        val path = fileName.extension.tempPathForExt()

                        val bitmap = BitmapFactory.decodeFile(fileName.path)
                        val rotateBitmap = BitmapUtils.rotate(bitmap, degree)
                        // The source bitmap is recycled once the rotated copy exists, to free its
                        // memory before saving.
                        if (!bitmap.isRecycled) bitmap.recycle()
                        if (rotateBitmap.save(path)) {
                            isSuccess(true, path)
                        } else {
                            isSuccess(false, "拍照失败")
                        }
                    } else isSuccess(true, fileName.path)
                }

                override fun onError(exception: ImageCaptureException) {
                    isSuccess(false, exception.message ?: "unKnow error")
                }
            })
    }

    /**
     * Written on the `cameraExecutor` thread and read through `isRecording`, so it is marked
     * volatile to make the change visible across threads.
     */
    @Volatile
    private var isCustomRecording = false

    override fun startRecording(fileName: File, isSuccess: (Boolean, String) -> Unit) {
        val options = VideoCapture.OutputFileOptions.Builder(fileName).build()

        if (isNeedCaptureMode() && captureMode != CAPTURE_MODE_VIDEO) {
            rebindCameraVideo()
        }
        // Set before recording starts; both `onVideoSaved` and `onError` clear it.
        isCustomRecording = true

        videoCapture.startRecording(options, cameraExecutor,
            object : VideoCapture.OnVideoSavedCallback {
                override fun onVideoSaved(outputFileResults: VideoCapture.OutputFileResults) {
                    Log.e("camera---", "take video success")
                    isCustomRecording = false
                    isSuccess(true, fileName.path)
                }

                override fun onError(videoCaptureError: Int, message: String, cause: Throwable?) {
                    Log.e("camera---", "take video fail")
                    isCustomRecording = false
                    isSuccess(false, message)
                }
            })
    }

    override fun isRecording() = isCustomRecording

    override fun stopRecording() {
        // The recording ends through `onVideoSaved` or `onError`, which clear the flag and pass
        // the result to the caller.
        videoCapture.stopRecording()
    }

    companion object {
        fun newInstance(): CameraCustomFragment {
            return CameraCustomFragment()
        }

        const val CAPTURE_MODE_IMAGE = 0
        const val CAPTURE_MODE_VIDEO = 1
    }
}
