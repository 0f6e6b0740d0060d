/*
 * Binds CommentModel entries to barrage items. onCreateViewHolder inflates the item layout with a
 * fresh Barrage. onBindViewHolder shows the author name and the content, sets the barrage speed
 * and wires a tap that pauses that barrage and passes the comment to clickItem. itemCount is the
 * size of the public list.
 */
package com.velrito.turnover.ui.vision

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.widget.danmu.Barrage
import com.velrito.turnover.widget.danmu.BarrageAdapter
import com.velrito.turnover.widget.danmu.BarrageContext

class VisionBarrageAdapter(barrageContext: BarrageContext) :
    BarrageAdapter<VisionBarrageViewHolder>(barrageContext) {
    var list = ArrayList<CommentModel>()
    var clickItem: ((CommentModel, VisionBarrageViewHolder) -> Unit)? = null

    override fun onBindViewHolder(
        parent: ViewGroup,
        holder: VisionBarrageViewHolder
    ) {
        val model = list[holder.adapterPosition]
        holder.tvName.bind(model.user, true) { v: TextView, friend: FriendModel ->
            v.text = "${friend.info.innerName}:"
        }
        holder.content.text = model.content
        // Speed grows with the text width plus the container width: a 200 px comment in a 1080 px
        // parent gives (200 + 1080) / 2 * 10 = 6400.
        holder.barrage.speed =
            (holder.content.paint.measureText(model.content) + parent.width) / 2f * 10
        holder.itemView.setOnClickListener { _: View ->
            if (holder.adapterPosition < list.size && holder.adapterPosition > -1) {
                val model = list[holder.adapterPosition]
                holder.barrage.pause()
                clickItem?.invoke(model, holder)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): VisionBarrageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_danmaku, parent, false)
        return VisionBarrageViewHolder(
            view,
            Barrage.create()
        )
    }

    override val itemCount: Int get() {
        return list.size
    }

}
