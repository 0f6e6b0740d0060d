/*
 * Lets a view be dragged around inside its parent and then snaps it to the nearer side edge on
 * release. Movement only starts once the finger has moved beyond the touch slop from where it went
 * down. Every event returns the dragging flag, so a tap that never passed the slop still reaches
 * the view's click handling.
 */
package com.velrito.turnover.ui.chat

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.velrito.turnover.common.extension.dip
import kotlin.math.abs

class RendererTouchListener(context: Context?) : View.OnTouchListener {
    private var lastX: Float = 0f
    private var lastY: Float = 0f
    private var initialX: Float = 0f
    private var initialY: Float = 0f
    private var dragging = false
    /**
     * This is the system distance in pixels that the finger must move from the down point before
     * the gesture counts as a drag.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Without a context the padding is 0, and the view snaps flush against the parent's edges.
     */
    private var limitPadding = if (context != null) context.dip(12).toFloat() else 0f
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        return when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = e.rawX
                initialY = e.rawY
                lastX = e.rawX
                lastY = e.rawY
                dragging = false

                dragging
            }

            MotionEvent.ACTION_MOVE -> {
                val diffX = e.rawX - initialX
                val diffY = e.rawY - initialY

                // The slop is measured from the down point, but the move is applied from the
                // previous event. For example, with a slop of 8, moving 5 then 10 pixels only
                // moves the view by 5 on the second event.
                if (abs(diffX) > slop || abs(diffY) > slop) {
                    dragging = true
                    v.x += e.rawX - lastX
                    v.y += e.rawY - lastY
                }

                lastX = e.rawX
                lastY = e.rawY

                dragging
            }

            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                // Snap the view to the nearest horizontal edge and keep it inside the parent vertically
                v.parent.let { p ->
                    p as ViewGroup

                    // The view's centre is compared with the parent's centre. For example, with a
                    // parent 1080 wide and a view 300 wide at x 500, the centre is 650, which is
                    // greater than 540, so the view goes to x 780 minus the padding.
                    if (v.x + v.width / 2 > p.width / 2) {
                        v.animate().x(p.width - v.width - limitPadding).duration = 200
                    } else {
                        v.animate().x(limitPadding).duration = 200
                    }

                    if (v.y < limitPadding) {
                        v.animate().y(limitPadding).duration = 200
                    }

                    // The top and bottom checks are separate, so a view taller than the parent
                    // minus the padding gets both animations on y.
                    if (v.y + v.height > p.height - limitPadding) {
                        v.animate().y(p.height - v.height - limitPadding).duration = 200
                    }
                }

                // Returning true after a drag consumes the UP event, so the click does not fire.
                dragging
            }

            else -> {
                dragging
            }
        }
    }
}
