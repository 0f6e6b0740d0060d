/*
 * Shows members as a checklist, where each row is a member string. Tapping a row toggles that
 * string in selectedMembers, calls checkChanged and then rebinds that row so its check mark
 * matches the list. Selection is keyed by the string itself, so equal strings share one checked
 * state.
 */
package com.velrito.turnover.ui.chat.group_setting.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView

class GroupManagerEditAdapter(
    val checkChanged: () -> Unit
) :
    BaseAdapter<String, GroupManagerEditAdapter.ViewHolder>() {
    /**
     * Keeps the selected strings in the order they were tapped. Nothing in this adapter clears it
     * when the data changes.
     */
    val selectedMembers = arrayListOf<String>()

    var searchText = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_list_circle_member_edit, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val check: View = itemView.findViewById(R.id.check)
        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)

        init {
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val entity = getItem(adapterPosition)
                // Toggling means a second tap removes the string that the first tap added, so each
                // member appears at most once.
                if (selectedMembers.contains(entity)) selectedMembers.remove(entity)
                else selectedMembers.add(entity)
                // checkChanged runs before the row is refreshed, but selectedMembers is already
                // updated, so a listener sees the new selection.
                checkChanged()
                notifyItemChanged(adapterPosition)
            }
        }

        fun bind(member: String) {
            avatar.bind(member, name)
            check.isSelected = selectedMembers.contains(member)
        }
    }
}
