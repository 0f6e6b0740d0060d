/*
 * Shows group members as avatar cells mixed with action cells. The data is a list of member
 * strings, where "+" and "-" are drawn as icon buttons instead of avatars. Tapping an avatar looks
 * the member up through friendManager and launches the result with the view's context. Tapping an
 * action cell reports through changing whether it was "+". Each branch of bind sets the visibility
 * of avatar, action and icon, so a recycled cell never keeps the other layout.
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
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView

/**
 * changing receives true for the "+" cell and false for the "-" cell. Ordinary members hide the
 * action view, so they never fire it.
 */
class GroupManagerMemberAdapter(
    val changing: (Boolean) -> Unit
) :
    BaseAdapter<String, GroupManagerMemberAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_list_circle_manager_member))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val action: AvatarView = itemView.findViewById(R.id.action)
        private val icon: ImageView = itemView.findViewById(R.id.icon)

        init {
            avatar.setOnClickListener { v ->
                doWithPosition {
                    friendManager.getFriend(getItem(it)).launch(v.context)
                }
            }

            action.setOnClickListener {
                doWithPosition {
                    // Any item other than "+" reports false. Only the "-" cell shows this view
                    // besides "+".
                    changing(getItem(it) == "+")
                }
            }
        }

        // "+" and "-" are placeholder items for the add and remove action cells
        fun bind(member: String) {
            when (member) {
                "+" -> {
                    // Action cells have no label. The name is cleared here because avatar.bind
                    // fills it only for members, and a recycled view would otherwise show the
                    // previous member's name.
                    name.text = null
                    avatar.visibility = View.GONE
                    action.visibility = View.VISIBLE
                    icon.visibility = View.VISIBLE
                    icon.setImageResource(R.drawable.svg_chat_nav_more)
                }
                "-" -> {
                    name.text = null
                    avatar.visibility = View.GONE
                    action.visibility = View.VISIBLE
                    icon.visibility = View.VISIBLE
                    icon.setImageResource(R.drawable.svg_member_remove)
                }
                else -> {
                    // The icon is hidden again because this holder may last have shown a "+" or
                    // "-" cell.
                    avatar.visibility = View.VISIBLE
                    action.visibility = View.GONE
                    icon.visibility = View.GONE
                    avatar.bind(member, name)
                }
            }
        }
    }
}
