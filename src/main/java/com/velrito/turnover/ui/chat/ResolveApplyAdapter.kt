/*
 * Binds each invite record to a row with an avatar, a name line, the request text and one status
 * button. Taps on the status button go back to the owning screen through the reply callback. Click
 * listeners are set once per holder and look up the record by its current position when tapped, so
 * a recycled holder acts on the record it now shows. The button only ever sends accept = true, and
 * only while the record's status is 0.
 */
package com.velrito.turnover.ui.chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.model.isClass
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TurnoverButton

class ResolveApplyAdapter(val reply: (InviteRecordModel, Boolean) -> Unit) : BaseAdapter<InviteRecordModel, ResolveApplyAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResolveApplyAdapter.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_resolve_apply))
    }

    override fun onBindViewHolder(holder: ResolveApplyAdapter.ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The record is looked up when the avatar is tapped, not captured in bind, so it matches
         * the holder's current position.
         */
        private val avatar = itemView.findViewById<AvatarView>(R.id.avatar).apply {
            setOnClickListener { v ->
                doWithPosition { position ->
                    val item = getItem(position)
                    OtherWorldActivity.launch(v.context, item.anotherOne())
                }
            }
        }
        val name = itemView.findViewById<TextView>(R.id.name)
        private val content = itemView.findViewById<TextView>(R.id.content)
        private val status = itemView.findViewById<TurnoverButton>(R.id.status).apply {
            setOnClickListener {
                doWithPosition { position ->
                    val item = getItem(position)
                    // Rows whose status is not 0 never send a reply. Expired rows are also
                    // blocked, because bind disables their button.
                    if (item.status == 0) {
                        reply(item, true)
                    }
                }
            }
        }

        fun bind(item: InviteRecordModel) {
            avatar.bind(item.anotherOne()) { friendModel ->
                if (item.type == 1 || item.type == 2) {
                    val circle = circleManager.getCircle(item.targetId!!)
                    val str = (if (circle != null && circle.isClass()) friendModel.info.innerName else friendModel.displayName) + "申请加入${circle?.name}群组"
                    name.text = str
                } else {
                    name.text = friendModel.displayName
                }
            }
            content.text = item.content
            // Status 0 gives an enabled "同 意", or a disabled "过 期" once the record is expired.
            // Status 1 and status 2 show their result text with the button disabled.
            val statusString = when (item.status) {
                0 -> {
                    if (item.isExpired()) {
                        status.isEnabled = false
                        "过 期"
                    } else {
                        status.isEnabled = true
                        "同 意"
                    }
                }
                1 -> {
                    status.isEnabled = false
                    "已拒绝"
                }
                2 -> {
                    status.isEnabled = false
                    "已接受"
                }
                else -> {
                    null
                }
            }
            // Holders are recycled, so each known status sets isEnabled itself before the text is
            // applied.
            status.text = statusString
        }
    }
}
