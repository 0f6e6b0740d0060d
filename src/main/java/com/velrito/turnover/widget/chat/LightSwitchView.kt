/*
 * Draws a pull-cord light switch: a thin cord hangs from the top of the view to a round knob, with
 * the current label text drawn below the knob. Dragging down stretches the cord, and releasing
 * springs it back through an overshoot Scroller. A release that is far enough flips the selected
 * state, but only after the spring-back finishes. Touch handling writes moveHeight and up() sets
 * isStartPull, and onDraw reads both to animate, toggle and invoke switchCallback. A looping
 * ValueAnimator drives progress for two ripple rings around the knob, and SoundPlayer is attached
 * and detached with the window.
 */
package com.velrito.turnover.widget.chat

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Scroller

import androidx.core.content.ContextCompat

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.sp
import com.velrito.turnover.common.util.audio.SoundPlayer

class LightSwitchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : View(context, attrs, defStyleAttr, defStyleRes) {

    private val scroller = Scroller(context, OvershootInterpolator())
    private val defaultWidth = context.dip(30)
    private val cycleRadius = context.dip(5).toFloat()
    private var rectHeight = context.dip(56).toFloat()
    private var rectWidth = context.dip(2).toFloat()
    /**
     * Y of the cord's end and the knob's top edge, in pixels; it rests at rectHeight and is
     * written by drags and by the scroller.
     */
    private var moveHeight = rectHeight
    /**
     * Armed by up() and consumed in onDraw once the scroller is done, so each armed release
     * toggles once.
     */
    private var isStartPull: Boolean = false
    private var textMargin = context.dip(32)
    private var colorDark = Color.parseColor("#ffff20")
    private val colorYellow = Color.parseColor("#f5bb25")
    private var progress = 0f
    /**
     * Produces progress from 0 to 1 every 2000 ms, repeating; both ripple rings derive their size
     * and alpha from it.
     */
    private var animator: ValueAnimator = ObjectAnimator.ofFloat(0f, 1f)
    private var animatorTime = 2000L
    private var colorBlack = Color.parseColor("#77000000")
    private var colorLight = Color.parseColor("#F6BC20")
    /**
     * Set on each press and cleared after the first drag move plays its sound, giving one sound
     * per gesture.
     */
    var canPlaySound = false
    private var unSelectText = "下拉开灯"
    private var unSelectTextColor = ContextCompat.getColor(context, R.color.blue)
    private var selectText = "下拉熄灯"
    private var selectTextColor = ContextCompat.getColor(context, R.color.blue)
    val paint = Paint()
    val textRect = Rect()

    var downY = 0f
    var switchCallback: ((Boolean) -> Unit)? = null

    val textSize = context.sp(12).toFloat()

    val soundPlayer by lazy { SoundPlayer() }

    init {
        paint.isAntiAlias = true
        // Each text and color falls back to the defaults above when its attribute is absent.
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.LightSwitchView, defStyleAttr, defStyleRes)
        selectTextColor = typeArray.getColor(R.styleable.LightSwitchView_select_text_color, selectTextColor)
        selectText = typeArray.getString(R.styleable.LightSwitchView_select_text) ?: selectText
        unSelectTextColor = typeArray.getColor(R.styleable.LightSwitchView_un_select_text_color, unSelectTextColor)
        unSelectText = typeArray.getString(R.styleable.LightSwitchView_un_select_text) ?: unSelectText
        typeArray.recycle()

        animator.interpolator = LinearInterpolator()
        animator.duration = animatorTime
        animator.addUpdateListener {
            progress = it.animatedValue as Float
            invalidate()
        }
        // Repeating forever keeps invalidate() firing every frame, which is also what advances the
        // scroller and lets onDraw notice its end.
        animator.repeatCount = -1
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With a wrap_content-style AT_MOST width the view is 30dp wide; height always takes the
        // spec size.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            setMeasuredDimension(defaultWidth, MeasureSpec.getSize(heightMeasureSpec))
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
        soundPlayer.attach(context)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.cancel()
        soundPlayer.detach()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // 回弹结束后切换开关状态
        if (isStartPull && scroller.isFinished) {
            // The toggle happens here rather than in up() so the state changes only after the knob
            // has sprung back.
            isSelected = !isSelected
            isStartPull = false
            switchCallback?.let {
                it(isSelected)
            }
        }
        // Steps the scroller and makes the knob follow its current y while a spring-back runs.
        if (scroller.computeScrollOffset()) {
            moveHeight = scroller.currY.toFloat()
        }
        canvas?.apply {
            drawRect(canvas)
            drawRipple(canvas)
            paint.textSize = textSize
            val text = if (isSelected) {
                selectText
            } else {
                unSelectText
            }
            paint.getTextBounds(text, 0, text.length, textRect)
            paint.color = if (isSelected) {
                selectTextColor
            } else {
                unSelectTextColor
            }
            // The label is centered horizontally, and its baseline sits 32dp plus the text height
            // below the knob's center, so it moves with the knob.
            drawText(text, measuredWidth / 2f - textRect.width() / 2f, moveHeight + cycleRadius + textRect.height() + textMargin, paint)
        }
    }

    private fun drawRect(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        if (!isSelected) {
            // When unselected the cord is shaded with a diagonal gradient sized by the pull
            // length; when selected it is flat colorBlack.
            paint.shader = LinearGradient(0f, 0f, moveHeight, moveHeight, colorBlack, colorLight, Shader.TileMode.REPEAT)
        } else {
            paint.shader = null
        }
        paint.color = colorBlack
        canvas.drawRect(measuredWidth / 2f - rectWidth / 2, 0f + paddingTop, measuredWidth / 2f + rectWidth / 2f, moveHeight + 0f, paint)
        // The shader is cleared so that the knob and the ripples drawn afterwards use flat colors
        // from the shared paint.
        paint.shader = null
        paint.color = if (isSelected) {
            colorYellow
        } else {
            colorDark
        }
        canvas.drawCircle(measuredWidth / 2f, moveHeight + cycleRadius, cycleRadius, paint)
    }


    private fun calcColor(progress: Float): Int {
        // Alpha falls from 80 at progress 0 to 0 at progress 1; for example progress 0.5 gives
        // alpha 40, so rings fade as they grow.
        return Color.argb((80 * (1 - progress)).toInt(),
                Color.red(colorYellow),
                Color.green(colorYellow),
                Color.blue(colorYellow)
        )
    }

    private fun calcDarkColor(progress: Float): Int {
        return Color.argb((80 * (1 - progress)).toInt(),
                255, 255, 255
        )
    }

    private fun drawRipple(canvas: Canvas) {
        if (isSelected) {
            paint.color = calcColor(progress)
            // 开启中 draw亮色
            canvas.drawCircle(measuredWidth / 2f, moveHeight + cycleRadius, measuredWidth / 3f * progress, paint)

            // 第二圈滞后0.3个周期绘制
            (progress - 0.3f).apply {
                // Wraps the lagged value into 0..1; progress 0.1 gives -0.2, which becomes 0.8, so
                // the second ring trails the first.
                val mProgress = if (this < 0) 1f + this else this
                paint.color = calcColor(mProgress)
                canvas.drawCircle(measuredWidth / 2f, moveHeight + cycleRadius, measuredWidth / 3f * mProgress, paint)
            }
        } else {
            paint.color = calcDarkColor(progress)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2.0f
            // The outline radius grows from cycleRadius at progress 0 to a third of the width at
            // 1; a 30dp-wide view goes from 5dp to 10dp.
            canvas.drawCircle(measuredWidth / 2f, moveHeight + cycleRadius, (measuredWidth / 3f - cycleRadius) * progress + cycleRadius, paint)
            (progress - 0.3f).apply {
                val mProgress = if (this < 0) 1f + this else this
                paint.color = calcDarkColor(mProgress)
                canvas.drawCircle(measuredWidth / 2f, moveHeight + cycleRadius, (measuredWidth / 3f - cycleRadius) * mProgress + cycleRadius, paint)
            }
            // Restores FILL because the same paint is reused for the next frame's cord and knob.
            paint.style = Paint.Style.FILL
        }
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            when (it.action) {
                MotionEvent.ACTION_DOWN -> {
                    downY = it.y
                    if (!canPlaySound) {
                        canPlaySound = true
                    }
                    // A press is claimed only in a band from 10dp above to 40dp below the resting
                    // knob top; other presses fall through to super.onTouchEvent.
                    if (downY > rectHeight - dip(10) && downY < (rectHeight + dip(40))) {
                        return true
                    }
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    up()
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moving above the press point is ignored and leaves moveHeight unchanged.
                    if (it.y < downY) {
                        return false
                    }
                    var mMoveY = it.y - downY
                    // Keeps the knob inside the view; in pixels, with height 200, width 30 and
                    // rectHeight 56, the drag is capped at 129, so moveHeight stops at 185.
                    if (mMoveY + rectHeight + measuredWidth / 2f > measuredHeight) {
                        mMoveY = measuredHeight - measuredWidth / 2f - rectHeight
                    }
                    if (canPlaySound) {
                        soundPlayer.playSound1()
                        canPlaySound = false
                    }
                    moveHeight = rectHeight + mMoveY
                    return true
                }
            }
        }


        // Reached for ACTION_UP, ACTION_CANCEL and presses outside the band.
        return super.onTouchEvent(event)
    }

    private fun up() {
        val mStartX = measuredWidth / 2f
        // The release point is where the drag left the knob, not where the finger lifts.
        var mStartY = moveHeight
        when {
            // Pulls the start point back into range: below the view it goes half a width above the
            // bottom, and above the rest position it goes to rectHeight.
            mStartY > measuredHeight -> {
                mStartY = measuredHeight - measuredWidth / 2f
            }
            mStartY < rectHeight -> {
                mStartY = rectHeight
            }
        }
        // The toggle is armed only when the knob, after clamping, was pulled below a quarter of the
        // view height.
        if (mStartY > measuredHeight / 4f) {
            // Plays the second sound as soon as the toggle is armed, before the spring-back
            // finishes.
            isStartPull = true
            soundPlayer.playSound2()
        }
        // Scrolls y from the release point back to rectHeight; for example, 150 with rectHeight 56
        // gives dy -94, and the overshoot interpolator bounces the knob past its rest position.
        scroller.startScroll(mStartX.toInt(), mStartY.toInt(), 0, (rectHeight - mStartY).toInt())
    }


}
