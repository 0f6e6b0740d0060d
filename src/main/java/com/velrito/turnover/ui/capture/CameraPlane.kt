package com.velrito.turnover.ui.capture

import java.nio.ByteBuffer

/**
 * One plane of a camera frame, as ImageAnalysis delivers it
 */
class CameraPlane(val rowStride: Int, val pixelStride: Int, val buffer: ByteBuffer)

interface CameraPlaneCallback {
    fun onFrame(width: Int, height: Int, rotation: Int, cameraPlane: Array<CameraPlane>)
}
