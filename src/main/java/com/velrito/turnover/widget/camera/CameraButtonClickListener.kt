/*
 * CameraButton callbacks, each with an empty default body, so implementers override only those
 * they need.
 */
package com.velrito.turnover.widget.camera

interface CameraButtonClickListener {
    fun onCameraButtonLongClickStart() {}
    fun onCameraButtonLongClickEnd() {}
    fun onCameraButtonClick() {}
    fun onCameraButtonClickAnimateEnd() {}
}
