/*
 * Shows member strings as rows with a check mark and lets the user select up to size of them. A
 * tap on a row adds or removes that member in selectedMembers, reports the new count to
 * selectChanged and rebinds only that row. bind reads the check state from the same
 * selectedMembers list, so the list is the single source of truth shared by click handling and
 * rendering.
 */
package com.velrito.turnover.ui.conference

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView

/**
 * size is the selection cap; selectChanged gets the count after every tap, including a tap refused
 * at the cap, where the count is unchanged.
 */
class ConferenceMemberSelectAdapter(val size: Int, val selectChanged: ((Int) -> Unit)? = null) :
    BaseAdapter<String, ConferenceMemberSelectAdapter.ViewHolder>() {
    /**
     * Selection is matched by string equality, so equal member strings in the item list all show
     * as checked together.
     */
    var selectedMembers = arrayListOf<String>()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val check: ImageView = itemView.findViewById(R.id.check)
        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)

        init {
            itemView.setOnClickListener {
                doWithPosition { pos ->
                    val user = getItem(pos)
                    if (selectedMembers.contains(user)) {
                        selectedMembers.remove(user)
                    } else {
                        // Example: with size 3 and three members already chosen, a fourth new
                        // member only triggers the toast; removing a selected member always works.
                        if (selectedMembers.size < size)
                            selectedMembers.add(user)
                        else
                            it.context.toast("最多选择${size}人")
                    }
                    selectChanged?.invoke(selectedMembers.size)
                    // Only the tapped row is rebound; other rows keep their state because nothing
                    // else changed.
                    notifyItemChanged(pos)
                }
            }
        }

        fun bind(user: String) {
            avatar.bind(user, name)
            // The state comes from the adapter's list rather than the holder, so recycled holders
            // show the right mark for their new member.
            check.isSelected = selectedMembers.contains(user)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_conference_member_select, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
}
