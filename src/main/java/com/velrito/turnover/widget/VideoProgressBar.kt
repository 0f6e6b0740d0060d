/*
 * A custom view that draws a round play/stop button on the left, a horizontal progress line with a
 * draggable marker in the middle, and the duration text on the right. onSizeChanged turns the view
 * height, the padding and the measured text width into the button rectangle and the two ends of
 * the bar. onDraw then reads those values along with progress (0..100) and status. A touch is
 * classified once on ACTION_DOWN. Bar drags and releases report a 0..1 fraction through
 * OnProgressBarListener. A button release calls start or stop there, depending on status, and then
 * onClickListener. status changes only through start() and stop(), so the host must call them for
 * the icon and the drag gate to follow playback.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.showTimeAndBasis
import com.velrito.turnover.common.extension.tint

class VideoProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    /**
     * Holds STATUS_NONE or STATUS_PLAY. It picks the icon drawn, decides whether the bar accepts
     * drags, and decides which listener method a button tap calls.
     */
    private var status: Int = STATUS_NONE
    /**
     * barStart and barEnd are pixel x coordinates of the line, set in onSizeChanged; barEnd is
     * also recomputed when videoSize changes.
     */
    private var barStart: Float = 0f
    private var barEnd: Float = 0f
    /**
     * Half of the content height. It is the circle radius, and logoR / 9 is the bar stroke width
     * and the extra gap before barStart.
     */
    private var logoR: Float = 0f
    /**
     * Three quarters of logoR; it is used as the half-width of the marker drawable around the
     * progress point.
     */
    private var cornerMarkerR: Float = 0f
    private val rectLogoF: RectF = RectF()

    private var logoSpace: Float = context.dip(2f)
    private var barAndLogSpace: Float = context.dip(10f)
    private var barAndTimeSpace: Float = context.dip(5f)
    private var timeTextSize: Float = context.dip(14f)

    private val idleIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.svg_msg_detail_audio_playing)
    private val playingIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.svg_audio_playing)
    private val cornerMarkerDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.svg_voiceimg_seekbar_thumb)

    private var barBackground: Int = ContextCompat.getColor(context, R.color.white)
    private var barProgress: Int = ContextCompat.getColor(context, R.color.blue)
    private var logoBackground: Int = ContextCompat.getColor(context, R.color.white)
    private var logoColor: Int = ContextCompat.getColor(context, R.color.blue)
    private var cornerMarker: Int = Color.parseColor("#881D1D1D")
    private var timeTextColor: Int = Color.WHITE
    /**
     * One paint is shared by the circle, the lines and the text, so each drawing step in onDraw
     * sets its own color and stroke width first.
     */
    private val mPaint = TextPaint()
    //判断是否可以滑动
    private var isSlideProgress: Boolean = true
    //判断点击的是哪个部位
    private var clickType: Int = CLICK_TYPE_NONE
    //音频进度
    var progress: Float = 0f
        set(value) {
            // Holds a percentage, since onDraw divides it by 100; the setter only redraws and does
            // no clamping.
            field = value
            invalidate()
        }
    //音频视频大小
    var videoSize: Int = 0
        set(value) {
            field = value
            mPaint.textSize = timeTextSize
            // Bar end leaves room for the duration text. Before measurement measuredWidth is 0, so
            // this value is only a placeholder until onSizeChanged recomputes it. The view is
            // redrawn so the new text and bar length show.
            barEnd = measuredWidth - paddingRight - barAndTimeSpace - mPaint.measureText(value.showTimeAndBasis())
            invalidate()
        }

    private var onProgressBarListener: OnProgressBarListener? = null
    var onClickListener: (() -> Unit)? = null

    init {
        // Attributes absent from the layout keep the defaults above; timeTextSize is not read from
        // attributes.
        context.obtainStyledAttributes(attrs, R.styleable.VideoProgressBar, defStyleAttr, 0).apply {
            try {
                barBackground = getColor(R.styleable.VideoProgressBar_video_bar_background, barBackground)
                barProgress = getColor(R.styleable.VideoProgressBar_video_bar_progress, barProgress)
                logoColor = getColor(R.styleable.VideoProgressBar_video_logo_color, logoColor)
                cornerMarker = getColor(R.styleable.VideoProgressBar_video_corner_marker, cornerMarker)
                logoBackground = getColor(R.styleable.VideoProgressBar_video_logo_background, logoBackground)
                timeTextColor = getColor(R.styleable.VideoProgressBar_video_time_text_color, timeTextColor)
                barAndLogSpace = getDimension(R.styleable.VideoProgressBar_video_bar_log_space, barAndLogSpace)
                barAndTimeSpace = getDimension(R.styleable.VideoProgressBar_video_bar_time_space, barAndTimeSpace)
                logoSpace = getDimension(R.styleable.VideoProgressBar_video_logo_space, logoSpace)
            } finally {
                recycle()
            }
        }
        // The icons are tinted once here, so later changes to logoColor would not reach them.
        idleIcon?.tint(logoColor)
        playingIcon?.tint(logoColor)
        initPaint()
    }

    fun setOnProgressBarListener(onProgressBarListener: OnProgressBarListener) {
        this.onProgressBarListener = onProgressBarListener
    }

    fun setSlideProgress(isSlideProgress: Boolean) {
        this.isSlideProgress = isSlideProgress
    }

    private fun initPaint() {
        mPaint.textAlign = Paint.Align.CENTER // 文字居中
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.FILL
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                //按下视图判断点击的是哪个地方
                clickType = getClickType(event.x)
                // Claiming the down only when it lands on a region keeps MOVE and UP coming to
                // this view; any other down falls through to the default handling.
                if (clickType != CLICK_TYPE_NONE) {
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                //移动和按下的都是进度条刷新界面
                if (clickType == CLICK_TYPE_PROGRESS_BAR) {
                    // The listener gets a 0..1 fraction while progress holds 0..100. It is
                    // clamped, so dragging past either end of the bar gives 0 or 1.
                    onProgressBarListener?.changeProgress(getChangeProgress(event.x))
                }
            }
            // A cancelled press only clears the click type and fires no button or seek
            // callbacks.
            MotionEvent.ACTION_CANCEL -> clickType = CLICK_TYPE_NONE
            MotionEvent.ACTION_UP -> {
                // clickType is not cleared after UP; the next ACTION_DOWN overwrites it.
                when (clickType) {
                    CLICK_TYPE_BUTTON -> {
                        //点击按钮,先回调开始/停止，然后回调点击事件
                        when (status) {
                            STATUS_NONE -> onProgressBarListener?.start()
                            STATUS_PLAY -> onProgressBarListener?.stop()
                        }
                        onClickListener?.invoke()
                    }
                    CLICK_TYPE_PROGRESS_BAR -> {
                        onProgressBarListener?.changeProgress(getChangeProgress(event.x))
                        //按下进度条刷新界面
                        invalidate()
                    }
                }
            }
        }
        // Every event other than a down on a region takes its return value from the default View
        // handling.
        return super.onTouchEvent(event)
    }

    /**
     * 按下视图判断点击的是哪个地方
     * @param x 点击的X坐标
     * @return 点击区域的类型
     */
    private fun getClickType(x: Float): Int {
        // The button zone reaches barAndLogSpace past the circle on each side. The bar begins
        // another logoR / 9 beyond that, so the two zones do not overlap. The bar counts only
        // while sliding is allowed and status is STATUS_PLAY.
        return when{
            //按钮
            x in (rectLogoF.left - barAndLogSpace)..(rectLogoF.right + barAndLogSpace) -> CLICK_TYPE_BUTTON
            //进度条
            x in (barStart..barEnd) && isSlideProgress && status == STATUS_PLAY -> CLICK_TYPE_PROGRESS_BAR
            else -> CLICK_TYPE_NONE
        }
    }

    /**
     * 改变进度
     * @param touchX
     */
    private fun getChangeProgress(touchX: Float): Float {
        // Example: barStart 60, barEnd 260, touch at 160 gives 0.5. progress becomes 50 and the
        // listener receives 0.5. A touch at 300 is clamped to 1.
        val progress = ((touchX - barStart) / (barEnd - barStart)).coerceIn(0f, 1f)
        this.progress = progress * 100
        return progress
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val left = paddingLeft
        val top = paddingTop
        val right = paddingRight
        val bottom = paddingBottom
        //logo视图的长宽相同,计算半径
        logoR = (h - top - bottom) / 2f
        mPaint.strokeWidth = logoR / 9
        cornerMarkerR = logoR * 3 / 4
        //第一阶段确定图标的位置。
        rectLogoF.set(
                left.toFloat(),
                top.toFloat(),
                (left + logoR * 2).toFloat(),
                (h - bottom).toFloat()
        )

        //第二阶段
        //确定进度条的起点
        barStart = rectLogoF.right + barAndLogSpace + (logoR / 9)

        //第三阶段
        //确定进度条的终点，根据时间来确定
        mPaint.textSize = timeTextSize

        // Example: w 400, right padding 8, barAndTimeSpace 10 px and text 40 px wide give barEnd
        // 342. The text then starts at exactly 352 in onDraw.
        barEnd = (w - right - barAndTimeSpace - mPaint.measureText(videoSize.showTimeAndBasis()))

        //设置Logo的位置
        idleIcon?.setBounds(
                (rectLogoF.left + logoSpace).toInt(),
                (rectLogoF.top + logoSpace).toInt(),
                (rectLogoF.right - logoSpace).toInt(),
                (rectLogoF.bottom - logoSpace).toInt()
        )

        // Both icons get the same bounds, inset by logoSpace inside the circle, so switching state
        // does not move the icon.
        playingIcon?.setBounds(
                (rectLogoF.left + logoSpace).toInt(),
                (rectLogoF.top + logoSpace).toInt(),
                (rectLogoF.right - logoSpace).toInt(),
                (rectLogoF.bottom - logoSpace).toInt()
        )

    }

    /**
     * Items are drawn in order: circle, icon, bar background, progress line, marker, time text.
     * Each later item paints over the earlier ones.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mPaint.color = logoBackground
        canvas.drawCircle(rectLogoF.centerX(), rectLogoF.centerY(), logoR, mPaint)

        //绘制状态图标
        mPaint.strokeWidth = 0f // 去掉之前绘画动画遗留的strokeWidth
        if (status == STATUS_NONE) {//没有播放
            idleIcon?.draw(canvas)
        } else {//播放中
            playingIcon?.draw(canvas)
        }

        val progressBarStrokeWidth = logoR / 9

        //绘制底层进度条
        mPaint.strokeWidth = progressBarStrokeWidth
        mPaint.color = barBackground
        canvas.drawLine(barStart, rectLogoF.centerY(), barEnd, rectLogoF.centerY(), mPaint)

        //绘制进度
        mPaint.color = barProgress
        // x of the progress end. Example: barStart 60, barEnd 260, progress 25 gives 110.
        var center = barStart + (barEnd - barStart) * progress / 100

        canvas.drawLine(barStart, rectLogoF.centerY(), center, rectLogoF.centerY(), mPaint)

        //绘制角标
        if (isSlideProgress) {
            // The marker is 2 × cornerMarkerR wide and centred on the progress point. It reaches
            // cornerMarkerR above the line centre but only three quarters of that below it.
            cornerMarkerDrawable?.apply {
                setBounds(
                        (center - cornerMarkerR).toInt(),
                        (rectLogoF.centerY() - cornerMarkerR).toInt(),
                        (center + cornerMarkerR).toInt(),
                        (rectLogoF.centerY() + cornerMarkerR * 3 / 4).toInt()
                )
                draw(canvas)
            }
        }

        //绘制时间文字
        mPaint.textAlign = Paint.Align.LEFT
        // Left alignment makes the text begin at barEnd + barAndTimeSpace, which is the space
        // barEnd reserved for it.
        mPaint.color = timeTextColor
        val fm = mPaint.fontMetrics
        // The baseline is shifted by half the font box height minus its bottom, which centres the
        // glyph box on the bar line.
        canvas.drawText(
                videoSize.showTimeAndBasis(),
                barEnd + barAndTimeSpace,
                rectLogoF.centerY() + (fm.bottom - fm.top) / 2 - fm.bottom,
                mPaint
        )
    }

    /**
     * Only changes the drawn state; it does not call the listener.
     */
    fun start() {
        status = STATUS_PLAY
        invalidate()
    }

    fun stop() {
        status = STATUS_NONE
        invalidate()
    }

    companion object {
        //点击按钮
        private const val CLICK_TYPE_BUTTON = 0
        //移动进度条
        private const val CLICK_TYPE_PROGRESS_BAR = 1
        //没有
        private const val CLICK_TYPE_NONE = -1

        //播放状态
        private const val STATUS_PLAY = 1
        //暂停状态
        private const val STATUS_NONE = 0
    }

    /**
     * start and stop come from button taps; changeProgress receives a 0..1 fraction on every drag
     * move and on release over the bar.
     */
    interface OnProgressBarListener {
        fun start()
        fun stop()
        fun changeProgress(progress : Float)
    }

}
