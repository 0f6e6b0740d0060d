package com.velrito.turnover.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.forEach
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.SESSION_MESSAGE_CHANGED
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.chat.ChatSorter
import com.velrito.turnover.widget.guide.guideManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The main tab bar. Its direct children are the tabs, by index; tapping one selects it. A divider
 * runs along its top, and a dot on the first tab marks unread sessions.
 */
class NavigationBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var selectedListener: ((Int) -> Unit)? = null
    private val dividerPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.colorDivider) }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private var dividerAnimator: ValueAnimator? = null
    private var hasUnread = false
    private var tips: PopupWindow? = null
    private var dark = false

    init {
        setWillNotDraw(false)
        EventBus.getDefault().register(this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        for (index in 0 until childCount) getChildAt(index).let { tab ->
            tab.setOnClickListener { select(index) }
            // A part that takes long presses (the first tab's label) takes the whole touch, so its tap selects the tab too.
            (tab as? ViewGroup)?.forEach { it.setOnClickListener { select(index) } }
        }
    }

    fun setSelectedListener(listener: (Int) -> Unit) {
        selectedListener = listener
    }

    fun select(index: Int) {
        for (i in 0 until childCount) getChildAt(i).isSelected = i == index
        if (dark) setDarkColor(index) else setBrightColor(index)
        selectedListener?.invoke(index)
    }

    /**
     * Shows the hint that a long press switches the first tab, for three seconds; each showing counts
     * towards the guide's limit.
     */
    fun showTipsThreeSecond() {
        val tab = getChildAt(0) ?: return
        if (tips?.isShowing == true || windowToken == null) return
        val hint = TextView(context).apply {
            text = "长按切换树洞"
            textSize = 12f
            setTextColor(Color.WHITE)
            setBackgroundColor(ContextCompat.getColor(context, R.color.translucent88))
            setPadding(dip(8), dip(4), dip(8), dip(4))
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        }
        tips = PopupWindow(hint, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            showAsDropDown(tab, (tab.width - hint.measuredWidth) / 2, -(tab.height + hint.measuredHeight))
        }
        guideManager.addNavBarTipsVisitCount()
        postDelayed({ dismissTips() }, 3000)
    }

    fun dismissTips() {
        tips?.dismiss()
        tips = null
    }

    fun setDividerAlpha(alpha: Float) {
        dividerAnimator?.cancel()
        dividerPaint.alpha = (alpha * 255).toInt()
        invalidate()
    }

    fun setDividerAlphaGradual(from: Float, to: Float, duration: Int) {
        dividerAnimator?.cancel()
        dividerAnimator = ValueAnimator.ofFloat(from, to).apply {
            this.duration = duration.toLong()
            addUpdateListener {
                dividerPaint.alpha = ((it.animatedValue as Float) * 255).toInt()
                invalidate()
            }
            start()
        }
    }

    /**
     * Dark scheme, for the inner world; the tab at selected keeps the title color.
     */
    fun setDarkColor(selected: Int) {
        dark = true
        setColors(R.color.colorDarkBackground, R.color.colorDarkTitle, R.color.colorDarkSubTitle, selected)
    }

    fun setBrightColor(selected: Int) {
        dark = false
        setColors(R.color.white, R.color.colorTitle, R.color.colorSubtitle, selected)
    }

    private fun setColors(background: Int, selectedColor: Int, color: Int, selected: Int) {
        setBackgroundColor(ContextCompat.getColor(context, background))
        for (i in 0 until childCount) {
            tint(getChildAt(i), ContextCompat.getColor(context, if (i == selected) selectedColor else color))
        }
    }

    private fun tint(view: View, color: Int) {
        when (view) {
            is TextView -> view.setTextColor(color)
            is ImageView -> view.setColorFilter(color)
            is ViewGroup -> for (i in 0 until view.childCount) tint(view.getChildAt(i), color)
        }
    }

    fun unregisterEventBus() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            ChatSorter.EVENT_SESSION_NORMAL_SORT_CHANGED, SESSION_MESSAGE_CHANGED -> {
                hasUnread = accountManager.currentSessionManager?.allSessions?.any { it.unread > 0 } == true
                invalidate()
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), dip(0.5f).coerceAtLeast(1f), dividerPaint)
        val tab = getChildAt(0)
        if (hasUnread && tab != null) {
            canvas.drawCircle(tab.left + tab.width / 2f + dip(14), tab.top + dip(10).toFloat(), dip(4).toFloat(), dotPaint)
        }
    }
}
