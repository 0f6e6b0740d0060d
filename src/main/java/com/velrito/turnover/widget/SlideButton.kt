/*
 * A two-state toggle drawn on a canvas: a rounded track with a round thumb that slides from one
 * end to the other. Touches in onTouchEvent decide whether a tap or a horizontal drag starts the
 * single thumb animator. Its update listener moves the thumb and redraws, and its end listener
 * flips mIsChecked and notifies the listener. onLayout derives the thumb size and travel from the
 * size fixed in onMeasure, and onDraw uses those values. While the animator runs, isEnabled is
 * false, and onDraw reads that to choose between the moving frame and the static on or off frame.
 */
package com.velrito.turnover.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AccelerateInterpolator

import androidx.core.content.ContextCompat

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip

class SlideButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private lateinit var mPaint: Paint
    private var mRectFTrack: RectF = RectF() // 控件区域
    private var mRectFThumb: RectF = RectF() // 滑块区域
    private var mThumbWidth = 0f // 滑块宽高
    private var mBorderWidth = 0f // 边框宽度
    private var mShadowWidth = 0f // 阴影宽度
    /**
     * Offset of the thumb from its left position, from 0 to mThumbMaxDistance; only the animator's
     * update listener writes it.
     */
    private var mThumbDistance = 0f // 滑块移动距离
    private var mThumbMaxDistance = 0f // 滑块能移动的最大距离
    /**
     * Distance in pixels that the finger must move sideways before the gesture counts as a drag.
     */
    private var mTouchSlop = 0
    private var mInitialMotionX = 0f
    private var mInitialMotionY = 0f
    private var mThumbAnimator: ValueAnimator? = null
    private var mListener: OnCheckedChangeListener? = null
    /**
     * During an animation this still holds the state from before the toggle, because it is flipped
     * only in onAnimationEnd; the update listener relies on this to pick the direction.
     */
    private var mIsChecked = false
    private var mIsDragging = false

    private var mColorThumb = 0//滑块颜色
    private var mColorBorder = 0//边框颜色
    private var mColorThumbShadow = 0 //滑块阴影颜色
    private var mColorTrackOff = 0 //关闭状态控件背景色
    private var mColorTrackOn = 0 //打开状态控件背景色

    init {
        // The "on" track color is not read from attributes here; init loads it from a color
        // resource, and setThemeColor can replace it.
        context.obtainStyledAttributes(attrs, R.styleable.SlideButton, defStyleAttr, 0).run {
            mColorThumb = getColor(R.styleable.SlideButton_thumbColor, Color.WHITE)
            mColorBorder = getColor(R.styleable.SlideButton_borderColor, Color.parseColor("#E3E3E3"))
            mColorTrackOff = getColor(R.styleable.SlideButton_trackOffColor, Color.parseColor("#F1F1F1"))
            mColorThumbShadow = getColor(R.styleable.SlideButton_thumbShadowColor, Color.parseColor("#7FAAAAAA"))
            recycle()
        }
        init(context)
    }

    private fun init(context: Context) {
        val viewConfiguration = ViewConfiguration.get(context)
        mTouchSlop = viewConfiguration.scaledTouchSlop
        mBorderWidth = context.dip(1) + 0f// 1dp
        mShadowWidth = context.dip(1.5f) + 0f// 1.5dp

        mColorTrackOn = ContextCompat.getColor(context, R.color.blue)

        mRectFTrack = RectF()
        mRectFThumb = RectF()
        mPaint = Paint()

        // Only animatedFraction is read, so the integer values 0 and 1 do not matter.
        mThumbAnimator = ValueAnimator.ofInt(0, 1)
        mThumbAnimator?.duration = 150
        mThumbAnimator?.interpolator = AccelerateInterpolator()
        mThumbAnimator?.addUpdateListener { animation ->
            mThumbDistance = if (!mIsChecked)
                mThumbMaxDistance * animation.animatedFraction
            else
                mThumbMaxDistance * (1 - animation.animatedFraction)
            postInvalidate()
        }
        mThumbAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // Disabling the view sends onDraw into the animated branch and stops further
                // clicks for the 150 ms run.
                isEnabled = false
            }

            override fun onAnimationEnd(animation: Animator) {
                isEnabled = true
                // Flipped before the callback, so the listener receives the new state.
                mIsChecked = !mIsChecked
                if (mListener != null) {
                    mListener!!.onCheckedChanged(this@SlideButton, mIsChecked)
                }
            }
        })

        // setShadowLayer 绘制阴影需要设置LAYER_TYPE_SOFTWARE
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 宽度设置为 43dp，高度设置为 宽度的 1/1.9
        val targetWidth = context.dip(43)
        // Both specs are forced to EXACTLY, so the parent's constraints are ignored; e.g. if
        // dip(43) is 129 px, the height is (129 / 1.9).toInt() = 67.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((targetWidth / 1.9).toInt(), MeasureSpec.EXACTLY)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        //确定控件区域，边框线居中
        mRectFTrack[mBorderWidth / 2, mBorderWidth / 2, width - mBorderWidth / 2] = height - mBorderWidth / 2
        //滑块初始位于左侧，与边框留出边框宽度的间隙
        mRectFThumb[mBorderWidth, mBorderWidth, height - mBorderWidth] = height - mBorderWidth
        // 滑块的宽度
        mThumbWidth = height - mBorderWidth * 2
        //滑块可以移动的最大距离
        mThumbMaxDistance = width - mBorderWidth * 2 - mThumbWidth
    }

    override fun onDraw(canvas: Canvas) {
        mPaint.isAntiAlias = true//抗锯齿
        mPaint.strokeWidth = mBorderWidth
        // A radius of half the height makes both ends of the track semicircles.
        val radius = height / 2.toFloat()

        // 绘画控件背景
        mPaint.color = mColorTrackOff
        mPaint.style = Paint.Style.FILL_AND_STROKE
        canvas.drawRoundRect(mRectFTrack, radius, radius, mPaint)

        // 绘画控件边框
        mPaint.color = mColorBorder
        mPaint.style = Paint.Style.STROKE
        canvas.drawRoundRect(mRectFTrack, radius, radius, mPaint)

        if (!isEnabled) { // 在 动画执行期间
            // Goes from 0 at the left to 1 at the right, so the "on" color fades in as the thumb
            // moves right.
            val fraction = mThumbDistance / mThumbMaxDistance
            val alpha = (fraction * 255).toInt()

            // 绘画控件背景
            mPaint.color = mColorTrackOn
            mPaint.style = Paint.Style.FILL_AND_STROKE
            mPaint.alpha = alpha
            canvas.drawRoundRect(mRectFTrack, radius, radius, mPaint)

            //这个值可以控制阴影的偏移方向
            val dx = -2 * mShadowWidth * fraction + mShadowWidth
            mPaint.color = mColorThumb
            mPaint.style = Paint.Style.FILL
            mPaint.setShadowLayer(mShadowWidth, dx, 0f, mColorThumbShadow)
            //滑块的X坐标随移动距离变化，Y坐标不变
            mRectFThumb[mBorderWidth + mThumbDistance, mBorderWidth, mBorderWidth + mThumbWidth + mThumbDistance] =
                mBorderWidth + mThumbWidth
            canvas.drawOval(mRectFThumb, mPaint)
        } else {
            if (mIsChecked) {
                // 绘制打开状态下的控件背景
                mPaint.color = mColorTrackOn
                mPaint.style = Paint.Style.FILL_AND_STROKE
                canvas.drawRoundRect(mRectFTrack, radius, radius, mPaint)
                //绘制打开状态的 滑块
                mPaint.color = mColorThumb
                mPaint.style = Paint.Style.FILL
                mPaint.setShadowLayer(mShadowWidth, -mShadowWidth, 0f, mColorThumbShadow)
                mRectFThumb.set(
                    width.toFloat() - mBorderWidth - mThumbWidth,
                    mBorderWidth,
                    width.toFloat() - mBorderWidth,
                    mBorderWidth + mThumbWidth
                )
                canvas.drawOval(mRectFThumb, mPaint)
            } else { // 绘制关闭状态，阴影会在滑块右边
                // 绘制关闭状态的 滑块
                mPaint.color = mColorThumb
                mPaint.style = Paint.Style.FILL
                mPaint.setShadowLayer(mShadowWidth, mShadowWidth, 0f, mColorThumbShadow)
                mRectFThumb.set(mBorderWidth, mBorderWidth, mBorderWidth + mThumbWidth, mThumbWidth + mBorderWidth)
                canvas.drawOval(mRectFThumb, mPaint)
            }
        }
        // 画完记得重置Paint属性
        mPaint.reset()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mInitialMotionX = event.x
                mInitialMotionY = event.y
            }
            MotionEvent.ACTION_MOVE -> if (!mIsDragging) {
                val dx = Math.abs(event.x - mInitialMotionX)
                val dy = Math.abs(event.y - mInitialMotionY)
                // A drag starts only when the horizontal move passes the slop and is larger than
                // the vertical one.
                if (dx > mTouchSlop && dx > dy) {
                    mIsDragging = true
                    // 中断 ListView 等容器的事件分发
                    parent.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> if (mIsDragging) {
                // A cancelled gesture counts as no movement, so it never toggles.
                val action_x = if (event.action == MotionEvent.ACTION_UP) event.x - mInitialMotionX else 0f
                // A rightward drag toggles only from off and a leftward drag only from on; a drag
                // toward the side the thumb already occupies changes nothing.
                if (!mIsChecked && action_x > 0) {
                    mThumbAnimator!!.start()
                }
                if (mIsChecked && action_x < 0) {
                    mThumbAnimator!!.start()
                }
                mIsDragging = false
                parent.requestDisallowInterceptTouchEvent(false)
            } else if (event.action == MotionEvent.ACTION_UP) {
                mThumbAnimator!!.start()
            }
        }
        // The view claims every event, so it receives the rest of each gesture after DOWN.
        return true
    }

    /**
     * Changes the state with no animation and without calling the listener.
     */
    fun setChecked(checked: Boolean) {
        mIsChecked = checked
        invalidate()
    }

    fun setThemeColor(color: Int) {
        mColorTrackOn = color
        invalidate()
    }

    fun setNightModeEnable(enable: Boolean) {
        invalidate()
    }

    /**
     * The listener is called only from onAnimationEnd, so it runs only for toggles made by touch.
     */
    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        mListener = listener
    }

    interface OnCheckedChangeListener {
        fun onCheckedChanged(button: SlideButton, isChecked: Boolean)
    }
}
