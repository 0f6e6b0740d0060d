/*
 * Renders a mixed, selectable list in which CircleModel items appear as group rows and String
 * items as ids that are looked up through circleManager each time the row is bound. The item's
 * runtime type picks both the view type and the holder, so getItemViewType and onBindViewHolder
 * must agree on the String check. Both holders toggle ids in the caller's selectedIds list in
 * place. They then report the change through selectChanged and rebind every row so the check marks
 * follow the list.
 */
package com.velrito.turnover.ui.chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.firstLetter
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView

/**
 * selectedIds is shared with the caller and changed directly; the adapter keeps no other selection
 * state, so a check mark reflects only what this list holds when the row is bound.
 */
class GroupAdapter(val selectedIds: ArrayList<String>, val selectChanged: () -> Unit) : BaseAdapter<Any, RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_GROUP = 0
        private const val TYPE_CONTACT = 1
    }

    /**
     * Anything that is not a String is treated as a group and is cast to CircleModel in
     * onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int = if (getItem(position) is String) TYPE_CONTACT else TYPE_GROUP

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == TYPE_CONTACT) ContactHolder(parent.inflate(R.layout.item_conference_management_contact))
            else GroupHolder(parent.inflate(R.layout.item_conference_management_friend))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_CONTACT) {
            holder as ContactHolder
            holder.bind(getItem(position) as String, position)
        } else {
            holder as GroupHolder
            holder.bind(getItem(position) as CircleModel, position)
        }
    }

    inner class GroupHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val letter = itemView.findViewById<TextView>(R.id.letter)
        private val line = itemView.findViewById<View>(R.id.line)
        private val item = itemView.findViewById<ViewGroup>(R.id.item)
        private val check = itemView.findViewById<TextView>(R.id.check)
        private val avatar = itemView.findViewById<AvatarView>(R.id.avatar)
        private val name = itemView.findViewById<TextView>(R.id.name)

        fun bind(circle: CircleModel, position: Int) {
            val groupLetter = circle.name.firstLetter()
            // For group names starting A, A, B at positions 0, 1 and 2, rows 0 and 2 show their
            // letter and divider while row 1 hides both; a group placed right after a String item
            // always shows its letter.
            letter.run {
                // The letter header is hidden when the previous group starts with the same letter
                visibility = if (position != 0 && getItem(position - 1) is CircleModel && groupLetter == (getItem(position - 1) as CircleModel).name.firstLetter()) {
                    line.visibility = View.GONE
                    View.GONE
                } else {
                    text = groupLetter.toString()
                    line.visibility = View.VISIBLE
                    View.VISIBLE
                }
            }
            // Check state is recomputed from selectedIds on every bind, because a recycled holder
            // would otherwise keep the previous row's state.
            check.isSelected = selectedIds.contains(circle.id)
            avatar.loadImageForAvatar(circle.avatar)
            name.text = circle.name
        }

        init {
            item.setOnClickListener {
                doWithPosition { position ->
                    val groupId = (getItem(position) as CircleModel).id
                    // The contains check keeps a clicked id from being added twice; a second click
                    // removes it again.
                    if (selectedIds.contains(groupId))
                        selectedIds.remove(groupId)
                    else
                        selectedIds.add(groupId)
                    selectChanged()
                    // Every row is rebound, not just this one, so any other row holding the same
                    // id also updates its check mark; selectChanged runs first, so the caller sees
                    // the new list before redraw.
                    notifyDataSetChanged()
                }
            }
        }
    }

    inner class ContactHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val label = itemView.findViewById<TextView>(R.id.label)
        private val item = itemView.findViewById<ViewGroup>(R.id.item)
        private val check = itemView.findViewById<TextView>(R.id.check)
        private val avatar = itemView.findViewById<AvatarView>(R.id.avatar)
        private val name = itemView.findViewById<TextView>(R.id.name)

        fun bind(cId: String, position: Int) {
            // The label heads only the first String in a run: it is visible at position 0 or after
            // a group, and hidden after another String.
            label.visibility = if (position != 0 && getItem(position - 1) is String) View.GONE else View.VISIBLE
            check.isSelected = selectedIds.contains(cId)
            // When getCircle returns null, avatar is hidden and name is cleared.
            circleManager.getCircle(cId)?.let {
                avatar.visibility = View.VISIBLE
                avatar.loadImageForAvatar(it.avatar)
                name.text = it.name
            } ?: run {
                avatar.visibility = View.INVISIBLE
                name.text = ""
            }
        }

        init {
            item.setOnClickListener {
                doWithPosition { position ->
                    val id = getItem(position) as String
                    if (selectedIds.contains(id))
                        selectedIds.remove(id)
                    else
                        selectedIds.add(id)
                    selectChanged()
                    notifyDataSetChanged()
                }
            }
            // The label text is the same for every contact row, so it is set once per holder here
            // rather than in bind.
            label.text = "最近联系群组"
        }
    }
}
