/*
 * Wraps a BarrageLayout inflated from view_bldanmaku, with a comment adapter set for up to ten
 * items and a spawn attempt every 500 ms. Callers feed comments through setComments, start and
 * stop the spawn loop, toggle visibility, and take a single comment off screen with
 * removePosition. stop releases the layout, so start must be called again to resume.
 */
package com.velrito.turnover.widget.danmu

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.velrito.turnover.R
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.ui.vision.VisionBarrageAdapter
import com.velrito.turnover.ui.vision.VisionBarrageViewHolder

class QBarrageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    val adapter: VisionBarrageAdapter

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_bldanmaku, this, true)

        // 弹幕配置
        val barrageContext = BarrageContext.create().apply {
            maxCount(10)
            intervalDuration(500L)
        }

        adapter = VisionBarrageAdapter(barrageContext)

        findViewById<BarrageLayout>(R.id.sv_danmaku).setBarrageAdapter(adapter)
    }

    fun setClickListener(clickItem: (CommentModel, VisionBarrageViewHolder) -> Unit) {
        adapter.clickItem = clickItem
    }

    /**
     * If the animator is still running, release cancels it, and the end callback removes the view
     * and moves the holder to the cache; the removal calls that follow then find nothing to
     * remove.
     */
    fun removePosition(model: CommentModel, viewHolder: BarrageViewHolder) {
        viewHolder.release()
        findViewById<BarrageLayout>(R.id.sv_danmaku).removeView(viewHolder.itemView)
        adapter.removeHolder(viewHolder)
        if (adapter.list.contains(model))
            adapter.list.remove(model)
    }

    fun setBarrageShown(shown: Boolean) {
        if (!shown) {
            // INVISIBLE keeps the layout's space, and the spawn loop keeps running behind it.
            findViewById<BarrageLayout>(R.id.sv_danmaku).visibility = View.INVISIBLE
        } else {
            findViewById<BarrageLayout>(R.id.sv_danmaku).visibility = View.VISIBLE
        }
    }

    /**
     * A null list leaves the adapter with no comments.
     */
    fun setComments(comments: List<CommentModel>?) {
        adapter.list.clear()
        comments?.let {
            adapter.list.addAll(it)
        }
    }

    fun start() {
        findViewById<BarrageLayout>(R.id.sv_danmaku).start()
    }

    fun stop() {
        findViewById<BarrageLayout>(R.id.sv_danmaku).release()
    }

}
