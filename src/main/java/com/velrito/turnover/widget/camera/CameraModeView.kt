/*
 * Lays out two labels side by side and slides them horizontally so the selected one sits in the
 * centre. progress, driven by leftAnimator or rightAnimator between 0 and -1, shifts the pair in
 * onLayout, and every animation frame requests a new layout. A drag past the touch slop, toLeft or
 * toRight changes the selection. Each sets isLeft, which recolours the labels through their
 * selected state, and notifies listener. Turning video off hides the right label and stops drags
 * on this view from switching.
 */
package com.velrito.turnover.widget.camera

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.StateSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.gone
import com.velrito.turnover.common.extension.sp
import com.velrito.turnover.common.extension.visible
import kotlin.math.abs
import kotlin.math.max

class CameraModeView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ViewGroup(
        context,
        attrs,
        defStyleAttr
) {

    private val leftView = TextView(context)
    private val rightView = TextView(context)

    /**
     * Gap in px between the labels, from attribute index 0 with a default of 10 dp.
     */
    private var distance = 0

    /**
     * 0 centres the left label and -1 centres the right one.
     */
    var progress = 0f
    /**
     * Slides back to the left label, always starting from -1 whatever the current progress.
     */
    private val rightAnimator = ObjectAnimator.ofFloat(-1f, 0f).apply {
        addUpdateListener {
            progress = it.animatedValue as Float
            requestLayout()
        }
    }
    private val leftAnimator = ObjectAnimator.ofFloat(0f, -1f).apply {
        addUpdateListener {
            progress = it.animatedValue as Float
            requestLayout()
        }
    }

    var downX = 0f

    /**
     * The setter keeps exactly one label selected, which picks that label's colour from
     * buildTextColor.
     */
    var isLeft = true
        set(value) {
            field = value
            leftView.isSelected = isLeft
            rightView.isSelected = !isLeft
        }

    /**
     * Setting this directly changes layout and touch handling but not the right label's
     * visibility; videoEnable(Boolean) changes both.
     */
    var videoEnable = true

    init {
        addView(leftView, LayoutParams.WRAP_CONTENT)
        addView(rightView, LayoutParams.WRAP_CONTENT)
        context.obtainStyledAttributes(attrs, R.styleable.CameraModeView, defStyleAttr, 0).run {
            // Index 1 becomes the selected colour and index 3 the unselected one, in the order
            // buildTextColor takes them.
            val leftTextEnableColor = getColor(3, Color.BLACK)
            leftView.setTextColor(
                    buildTextColor(
                            getColor(
                                    1,
                                    Color.BLACK
                            ), leftTextEnableColor
                    )
            )
            leftView.text = getString(2)
            // Applied in raw pixels, so the dimension read here is not scaled again.
            leftView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(4, context.sp(15f)))
            leftView.isSelected = true
            val rightTextEnableColor = getColor(7, Color.BLACK)
            rightView.setTextColor(
                    buildTextColor(
                            getColor(
                                    5,
                                    Color.BLACK
                            ), rightTextEnableColor
                    )
            )
            rightView.text = getString(6)
            rightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(8, context.sp(15f)))
            distance = getDimension(0, context.dip(10).toFloat()).toInt()
            recycle()
        }
    }

    /**
     * State lists use the first matching entry: a selected label takes enableColor, and anything
     * else falls through to the wildcard and takes unEnableColor.
     */
    private fun buildTextColor(enableColor: Int, unEnableColor: Int): ColorStateList {
        return ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_selected),
                        StateSet.WILD_CARD
                ),
                intArrayOf(enableColor, unEnableColor)
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        val max = max(leftView.measuredHeight, rightView.measuredHeight)
        // Width takes the full spec size whatever its mode, while height is the taller label, so
        // the view is one text row high.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), max)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Example: width 400, left label 80, right label 60, distance 20. At progress 0, leftLeft
        // = 200 - 40 = 160, centring the left label. At -1 it moves by 40 + 30 + 20 = 90 to 70, so
        // the right label spans 170..230, centred on 200.
        val leftLeft = measuredWidth / 2 - leftView.measuredWidth / 2 + (progress * (leftView.measuredWidth / 2f + rightView.measuredWidth / 2f + distance)).toInt()
        leftView.layout(leftLeft, 0, leftLeft + leftView.measuredWidth, leftView.measuredHeight)
        if (videoEnable) {
            rightView.layout(
                    leftLeft + leftView.measuredWidth + distance,
                    0,
                    leftLeft + leftView.measuredWidth + distance + rightView.measuredWidth,
                    rightView.measuredHeight
            )
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
            }
            MotionEvent.ACTION_MOVE -> {
                if (!videoEnable) return true
                // Moves during a slide are ignored, and the flip of isLeft stops one drag from
                // switching twice in the same direction.
                if (!rightAnimator.isRunning && !leftAnimator.isRunning) {
                    if (event.x > downX) {
                        // A drag to the right past the slop while the right label is selected
                        // brings the left label back.
                        if (abs(event.x - downX) > ViewConfiguration.get(context).scaledTouchSlop && !isLeft) {
                            rightAnimator.start()
                            isLeft = true
                            listener?.onSelectLeft()
                        }
                    }
                    if (event.x < downX) {
                        if (abs(event.x - downX) > ViewConfiguration.get(context).scaledTouchSlop && isLeft) {
                            leftAnimator.start()
                            isLeft = false
                            listener?.onSelectRight()
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * CameraGestureView checks this before calling toLeft or toRight.
     */
    fun isRunning() = leftAnimator.isRunning || rightAnimator.isRunning
    fun toRight() {
        // Unlike the drag path, this checks neither isLeft, videoEnable nor a running animation;
        // CameraGestureView checks them before calling.
        leftAnimator.start()
        isLeft = false
        listener?.onSelectRight()
    }

    fun toLeft() {
        rightAnimator.start()
        isLeft = true
        listener?.onSelectLeft()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops animation frames from requesting layouts after the view leaves the window.
        rightAnimator.cancel()
        leftAnimator.cancel()
    }

    var listener: CameraModeSelectListener? = null

    fun videoEnable(enable: Boolean) {
        // Toggles the right label with the gone and visible extensions and stores the flag that
        // onLayout and onTouchEvent read.
        rightView.apply {
            if (!enable) gone()
            else visible()
        }
        videoEnable = enable
    }
}
