/*
 * Lets a horizontal drag anywhere in this layout switch the camera mode by calling the child
 * CameraModeView with id cmv_camera_mode. It keeps its own downX and applies the same rules as
 * that view's touch handler. Moving right past the touch slop selects the left mode and moving
 * left selects the right one. Nothing happens while a switch animation runs or while video is
 * disabled.
 */
package com.velrito.turnover.widget.camera

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.turnover.R
import kotlin.math.abs

class CameraGestureView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(
        context,
        attrs,
        defStyleAttr
) {

    var downX = 0f
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
            }
            MotionEvent.ACTION_MOVE -> {
                // Looked up on each move; when no such child exists, moves are ignored.
                val cameraModeView = findViewById<CameraModeView>(R.id.cmv_camera_mode)
                if (cameraModeView != null) {
                    // Drags are ignored while the mode view is sliding, so one drag cannot start a
                    // second switch, and with video off, as in the mode view's own handling.
                    if (!cameraModeView.isRunning() && cameraModeView.videoEnable) {
                        if (event.x > downX) {
                            if (abs(event.x - downX) > ViewConfiguration.get(cameraModeView.context).scaledTouchSlop && !cameraModeView.isLeft) {
                                // toLeft flips isLeft, so continuing the same drag cannot trigger
                                // it again.
                                cameraModeView.toLeft()
                            }
                        }
                        if (event.x < downX) {
                            if (abs(event.x - downX) > ViewConfiguration.get(cameraModeView.context).scaledTouchSlop && cameraModeView.isLeft) {
                                cameraModeView.toRight()
                            }
                        }
                    }
                }
            }
        }
        // Consuming ACTION_DOWN is what makes the following moves arrive here.
        return true
    }
}
