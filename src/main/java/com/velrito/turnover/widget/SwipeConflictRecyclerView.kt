/*
 * A RecyclerView that keeps its parent from intercepting touches from each DOWN onward. It
 * releases that hold during a move only when the documented swipe conditions hold, so the parent
 * can take over that swipe.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.recyclerview.widget.RecyclerView

class SwipeConflictRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    private var initialDownY = 0f
    private var initialDownX = 0f
    private val touchSlop: Int

    init {
        val vc = ViewConfiguration.get(context)
        touchSlop = vc.scaledTouchSlop
    }

    /**
     * 说明：满足以下条件时允许父 View 拦截事件
     * 1. 手指向右滑，且移动距离超过 touchSlop
     * 2. 水平移动距离的 1/4 大于竖直移动距离
     * 3. RecyclerView 不能再向左滚动
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    // 获取手指按下时的坐标
                    initialDownX = ev.x
                    initialDownY = ev.y
                    // 通知父 View：不要拦截我的事件
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val absDx = Math.abs(ev.x - initialDownX)
                    val absDy = Math.abs(ev.y - initialDownY)
                    // Example: dx 40 and dy 8 pass the ratio test (40 / 4 = 10 > 8), but dy 12
                    // fails it; canScrollHorizontally(-1) is false only when the list is at its
                    // left edge.
                    if (absDx > touchSlop && absDx / 4 > absDy && ev.x > initialDownX && !canScrollHorizontally(-1)) {
                        parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
        // Events always reach RecyclerView's normal handling; only the parent's interception flag
        // changes, and once released it is not requested again until the next DOWN.
        return super.dispatchTouchEvent(ev)
    }
}
