/*
 * Shows a camera preview and passes each analysis frame's planes to an optional callback.
 * newInstance stores the front flag in arguments, and onCreateView reads it and returns a
 * PreviewView as the root. Once camera permission is granted, bindCamera runs runnable on the main
 * executor when the ProcessCameraProvider future completes, binding preview and analysis to this
 * fragment's lifecycle and storing the camera for torch control. Frames are analysed on a
 * single-thread executor that onDestroy shuts down.
 */
package com.velrito.turnover.ui.capture

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.velrito.turnover.ui.basic.BaseFragment
import java.util.concurrent.Executors

class CameraAnalysisFragment : BaseFragment() {
    companion object {
        private const val TAG_FRONT = "TAG_FRONT"

        fun newInstance(front: Boolean): CameraAnalysisFragment {
            return CameraAnalysisFragment().apply {
                val bundle = Bundle()
                bundle.putBoolean(TAG_FRONT, front)
                arguments = bundle
            }
        }
    }

    private val cameraProvider by lazy { ProcessCameraProvider.getInstance(requireContext()) }
    /**
     * Lazy because it casts view to PreviewView, so it must first be touched after onCreateView,
     * which runnable does.
     */
    private val previewUse by lazy {
        Preview.Builder().build().apply {
            setSurfaceProvider((view as PreviewView).createSurfaceProvider())
        }
    }
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val analysisUse by lazy {
        ImageAnalysis.Builder().build().apply {
            // Runs on the analysis thread. The plane buffers belong to the ImageProxy, which is
            // closed right after the callback returns, so the callback should not keep them beyond
            // that.
            setAnalyzer(analysisExecutor) { imageProxy: ImageProxy ->
                callback?.onFrame(
                    imageProxy.width,
                    imageProxy.height,
                    imageProxy.imageInfo.rotationDegrees,
                    Array(imageProxy.planes.size) { index ->
                        imageProxy.planes[index].let { plane ->
                            CameraPlane(
                                plane.rowStride,
                                plane.pixelStride,
                                plane.buffer
                            )
                        }
                    }
                )
                // Closing the frame lets the analyzer deliver the next one.
                imageProxy.close()
            }
        }
    }

    private val runnable = Runnable {
        cameraProvider.get().apply {
            // Unbinding first keeps a repeated bind from clashing with use cases already bound.
            unbindAll()
            val selector = if (front) {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }
            camera = bindToLifecycle(this@CameraAnalysisFragment, selector, previewUse, analysisUse)
        }
    }
    var callback: CameraPlaneCallback? = null
    /**
     * Stays null until runnable finishes binding; until then enableTorch does nothing.
     */
    var camera: Camera? = null

    var front: Boolean = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        front = arguments?.getBoolean(TAG_FRONT) ?: false
        return PreviewView(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding happens only when the permission callback reports true.
        requestPermissions(arrayOf(Manifest.permission.CAMERA)) {
            if (it)
                bindCamera()
        }
    }

    private fun bindCamera() {
        cameraProvider.addListener(runnable, ContextCompat.getMainExecutor(requireContext()))
    }

    fun enableTorch(on: Boolean) {
        camera?.cameraControl?.enableTorch(on)
    }

    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
    }
}
