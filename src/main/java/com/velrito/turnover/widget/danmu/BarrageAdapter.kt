/*
 * Recycles barrage view holders. On each tick, createViewHolderIfNeed advances a wrapping
 * position, takes a cached holder or creates one, adds its view to the parent and starts its
 * animation. When that animation ends, the view is removed and the holder moves from
 * usingViewHolder to caches for reuse. Subclasses supply itemCount, creation and binding; release
 * stops every holder and blocks new views until isReleased is cleared.
 */
package com.velrito.turnover.widget.danmu

import android.view.View
import android.view.ViewGroup

import java.util.LinkedList

abstract class BarrageAdapter<T : BarrageViewHolder>(var barrageContext: BarrageContext) {

    /**
     * 正在展示的
     */
    val usingViewHolder = LinkedList<T>()

    /**
     * 缓存池
     */
    val caches = LinkedList<T>()

    private var position = -1

    var isReleased = false

    /**
     * False once the shown count reaches itemCount or maxCount; e.g. maxCount 10, itemCount 3 and
     * 3 in use gives false, and itemCount 0 always gives false.
     */
    private val needMore: Boolean
        get() {
            val holderSize = usingViewHolder.size
            return !(holderSize >= itemCount || holderSize >= barrageContext.maxCount)
        }

    abstract val itemCount: Int

    open fun release() {
        isReleased = true
        position = -1
        // Stopping a holder can run its end callback, which removes it from usingViewHolder, so
        // the loop walks a copy.
        val other = LinkedList<T>(usingViewHolder)
        for (holder in other) {
            holder.stop()
        }
        usingViewHolder.clear()
        caches.clear()
    }

    fun removeHolder(holder: BarrageViewHolder) {
        if (usingViewHolder.contains(holder)) {
            usingViewHolder.remove(holder)
        }
    }

    abstract fun onCreateViewHolder(parent: ViewGroup): T

    fun createViewHolderIfNeed(parent: ViewGroup) {
        if (needMore) {
            position++
            if (position > itemCount - 1) {
                position = -1
                return
            } else {
                val holder: T = if (caches.size == 0) onCreateViewHolder(parent) else caches.removeAt(0)
                holder.let {
                    it.adapterPosition = position
                    it.barrage.resetRandom()
                    it.itemCallback = object : BarrageViewHolder.BarrageItemCallback {

                        override fun onItemAnimateEnd(item: View) {
                            parent.removeView(item)
                            val targetPosition = usingViewHolder.indexOf(holder)
                            if (targetPosition != -1 && usingViewHolder.contains(holder)) {
                                val vh = usingViewHolder.removeAt(targetPosition)
                                caches.add(vh)
                                holder.stop()
                            }
                        }

                    }
                }

                // Measuring comes before start because the holder places its view from the
                // measured width and height.
                if (!isReleased) {
                    parent.addView(holder.itemView)
                    usingViewHolder.add(holder)
                    bindViewHolder(parent, holder)
                    holder.measure(View.MeasureSpec.makeMeasureSpec(parent.measuredWidth, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(parent.measuredHeight, View.MeasureSpec.UNSPECIFIED))
                    holder.start()
                }
            }
        }
    }

    private fun bindViewHolder(parent: ViewGroup, holder: T) {
        onBindViewHolder(parent, holder)
    }

    abstract fun onBindViewHolder(parent: ViewGroup, holder: T)

}
