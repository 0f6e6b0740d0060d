/*
 * Shows group members as string ids, plus the marker items "+" and "-", which render as action
 * cells in place of a person. Every cell uses the same layout, and bind switches which views are
 * shown. Tapping a member avatar looks the id up through friendManager and opens that entity.
 * Tapping an action cell reports to the changing callback whether it was the "+" cell.
 */
package com.velrito.turnover.ui.chat.group_setting.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.launch
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView

/**
 * isClass is passed only to AvatarView.bind for member cells. changing receives true for "+" and
 * false for "-".
 */
class GroupMemberAdapter(val isClass: Boolean, val changing: (Boolean) -> Unit) : BaseAdapter<String, GroupMemberAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val action: AvatarView = itemView.findViewById(R.id.action)
        private val icon: ImageView = itemView.findViewById(R.id.icon)

        init {
            avatar.setOnClickListener {
                it.repeatClickLock()
                // The position is resolved when the click happens, not when the row was bound, so
                // the lookup follows later list changes.
                doWithPosition { position ->
                    val entity = friendManager.getFriend(getItem(position))
                    entity.launch(it.context)
                }
            }
            action.setOnClickListener {
                // The action view is visible only on the "+" and "-" cells, so this yields true
                // for "+" and false for "-".
                doWithPosition { position -> changing(getItem(position) == "+") }
            }
        }

        fun bind(member: String) {
            when (member) {
                "+" -> {
                    // INVISIBLE, unlike GONE, keeps the space of avatar and name, so marker cells
                    // keep the same size as member cells.
                    avatar.visibility = View.INVISIBLE
                    name.visibility = View.INVISIBLE
                    action.visibility = View.VISIBLE
                    icon.visibility = View.VISIBLE
                    icon.setImageResource(R.drawable.svg_chat_nav_more)
                }

                "-" -> {
                    avatar.visibility = View.INVISIBLE
                    name.visibility = View.INVISIBLE
                    action.visibility = View.VISIBLE
                    icon.visibility = View.VISIBLE
                    icon.setImageResource(R.drawable.svg_member_remove)
                }
                else -> {
                    // Every branch sets all four visibilities because a recycled holder may last
                    // have shown a marker or a member.
                    avatar.visibility = View.VISIBLE
                    name.visibility = View.VISIBLE
                    action.visibility = View.GONE
                    icon.visibility = View.GONE
                    // The name TextView is handed to the avatar, which fills it in together with
                    // the image for this member id.
                    avatar.bind(member, name, this@GroupMemberAdapter.isClass)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_list_circle_member))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

}
