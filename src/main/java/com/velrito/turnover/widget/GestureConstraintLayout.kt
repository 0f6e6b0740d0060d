/*
 * Takes touch events away from its children once a horizontal drag outweighs the vertical one,
 * then reports a finished horizontal swipe through callback: 1 for leftward, 0 for rightward. The
 * down position is recorded in onInterceptTouchEvent, and onTouchEvent compares the up position
 * with it. If a second finger touches down at any point in the gesture, the callback is
 * suppressed.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker

import androidx.constraintlayout.widget.ConstraintLayout

import com.velrito.turnover.common.util.L

class GestureConstraintLayout @JvmOverloads constructor(context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {
    companion object {
        private const val TAG = "GestureConstraintLayout"
        private const val FLING_DISTANCE_X = 100f
        private const val FLING_VELOCITY_X = 200f
    }

    /**
     * Fed only with events passing through onInterceptTouchEvent; onTouchEvent reads its velocity
     * on ACTION_UP.
     */
    private val velocityTracker: VelocityTracker = VelocityTracker.obtain()

    private var x1 = 0f
    private var x2 = 0f
    private var y1 = 0f
    private var y2 = 0f


    var callback: ((Int) -> Unit)? = null
    private var otherPoint = false


    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        velocityTracker.addMovement(ev)
        when (ev?.actionMasked) {
            // 记录按下位置
            MotionEvent.ACTION_DOWN -> {
                x1 = ev.x
                y1 = ev.y
                // Resets at every new gesture, so one multi-touch gesture does not block later
                // swipes.
                otherPoint = false
            }
            // 横向滑动超过阈值且大于纵向距离时拦截事件
            MotionEvent.ACTION_MOVE -> {
                x2 = ev.x
                y2 = ev.y
                // Intercepts once the drag is more than 25px horizontally and longer than it is
                // vertical. For example, dx 30 and dy 10 intercepts; dx 30 and dy 40 does not.
                if (Math.abs(x1 - x2) > 25 && Math.abs(x1 - x2) > Math.abs(y2 - y1)) {
                    L.d(TAG, "左右滑动，拦截事件")
                    return true
                }
            }
            // 有多根手指按下
            MotionEvent.ACTION_POINTER_DOWN -> {
                otherPoint = true
            }
            else -> {
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            // 结束滚动处理
            MotionEvent.ACTION_UP -> {
                velocityTracker.computeCurrentVelocity(1000)
                val xV = velocityTracker.xVelocity
                x2 = event.x

                val xOff = x2 - x1

                // 1：向左滑动，0：向右滑动
                val left = if (xOff < 0) 1 else 0
                // Only distance decides. A down at x=300 and an up at x=180 gives xOff -120, which
                // is at least 100, so callback(1) runs.
                if (Math.abs(xOff) >= FLING_DISTANCE_X && !otherPoint) {
                    callback?.invoke(left)
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                otherPoint = true
            }
            else -> {
            }
        }

        return super.onTouchEvent(event)
    }
}
