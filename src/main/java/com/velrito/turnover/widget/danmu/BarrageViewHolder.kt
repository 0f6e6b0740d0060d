/*
 * Binds one item view to its Barrage animator and repositions the view on every progress update.
 * Left slides from just past the parent's right edge to just past its left edge, and top is the
 * random fraction of the free height. When the animation ends or is cancelled, itemCallback runs
 * first, and then the animator is stopped.
 */
package com.velrito.turnover.widget.danmu

import android.view.View
import android.view.ViewGroup

abstract class BarrageViewHolder(var itemView: View, var barrage: Barrage) {

    var itemCallback: BarrageItemCallback? = null

    var adapterPosition = 0

    private var ending = false

    init {
        barrage.callback = object : Barrage.Callback {
            override fun onProgress(progress: Float) {
                if (itemView.parent == null) return

                val left = itemView.left
                val top = itemView.top
                val right = itemView.right
                val bottom = itemView.bottom

                layout(true, left, top, right, bottom, itemView.parent as ViewGroup)
            }

            override fun onEnd() {
                // Stopping the animator inside this handler can cancel it and re-enter onEnd; the
                // flag turns that nested call into a no-op.
                if (ending) return
                ending = true
                try {
                    itemCallback?.onItemAnimateEnd(itemView)
                    release()
                } finally {
                    ending = false
                }
            }
        }
    }

    fun layout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int, parent: ViewGroup) {
        val l = calculateLeft(parent).toInt()
        val t = calculateTop(parent).toInt()
        val r = l + itemView.measuredWidth
        val b = t + itemView.measuredHeight

        itemView.layout(l, t, r, b)
    }

    fun measure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        itemView.measure(widthMeasureSpec, heightMeasureSpec)
    }

    open fun release() {
        stop()
    }

    private fun calculateTop(parent: ViewGroup): Double {
        // E.g. parent height 600, item height 100 and random 0.25 give top 125.
        return (parent.measuredHeight - itemView.measuredHeight) * barrage.random
    }

    private fun calculateLeft(parent: ViewGroup): Float {
        // Progress runs from 1 to 0; with parent width 1000 and item width 200, left goes from
        // 1000 to 400 at 0.5 and ends at -200.
        return ((parent.measuredWidth + itemView.measuredWidth) * barrage.progress - itemView.measuredWidth)
    }

    interface BarrageItemCallback {

        fun onItemAnimateEnd(item: View)

    }

    fun start() {
        barrage.start()
    }

    fun pause() {
        barrage.pause()
    }

    fun resume() {
        barrage.resume()
    }

    fun stop() {
        barrage.stop()
    }

}
