/*
 * Backs a selectable list that mixes String ids, shown under a fixed section label, with
 * FriendModel rows grouped under first-letter headers. getItemViewType picks the holder from the
 * item's class, and onBindViewHolder casts to the matching holder and item type. On click, both
 * holders toggle an id in the caller-owned selectedIds, call selectChanged and then rebind every
 * row so check marks match the list. Header visibility in each bind depends on the item just
 * before it.
 */
package com.velrito.turnover.ui.chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.firstLetter
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView

/**
 * selectedIds is changed in place, so the caller sees every toggle; only ids are stored, never
 * models.
 */
class ForwardAdapter(val selectedIds: ArrayList<String>, val selectChanged: () -> Unit) : BaseAdapter<Any, RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_FRIEND = 0
        private const val TYPE_CONTACT = 1
    }

    override fun getItemViewType(position: Int): Int {
        // Any item that is not a String counts as a FriendModel, and the casts in onBindViewHolder
        // and the click handler fail for any other type.
        return when (getItem(position)) {
            is String -> TYPE_CONTACT
            else -> TYPE_FRIEND
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_CONTACT -> ContactHolder(parent.inflate(R.layout.item_conference_management_contact))
            else -> FriendHolder(parent.inflate(R.layout.item_conference_management_friend))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_CONTACT -> {
                val contactHolder = holder as ContactHolder
                val fId = getItem(position) as String
                contactHolder.bind(fId, position)
            }
            else -> {
                val friendHolder = holder as FriendHolder
                val friend = getItem(position) as FriendModel
                friendHolder.bind(friend, position)
            }
        }
    }

    inner class ContactHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val label: TextView = itemView.findViewById(R.id.label)
        private val item: ViewGroup = itemView.findViewById(R.id.item)
        private val check: TextView = itemView.findViewById(R.id.check)
        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)

        init {
            item.setOnClickListener {
                doWithPosition {
                    val data = getItem(it) as String
                    // A click removes an id that is present and adds one that is absent, so clicks
                    // alone never put the same id in twice.
                    if (selectedIds.contains(data)) {
                        selectedIds.remove(data)
                    } else {
                        selectedIds.add(data)
                    }
                    selectChanged()
                    // Every row is redrawn, not only the tapped one, so all check marks are
                    // recomputed from selectedIds.
                    notifyDataSetChanged()
                }
            }
            // The label text never changes, so it is set once per holder; bind only toggles its
            // visibility.
            label.text = "最近联系人"
        }

        fun bind(fId: String, position: Int) {
            // The label shows only on the first of a run of contact ids; e.g. items [id1, id2,
            // friend] show it at 0 and hide it at 1.
            label.visibility = if (position != 0 && getItem(position - 1) is String) View.GONE else View.VISIBLE
            check.isSelected = selectedIds.contains(fId)
            avatar.bind(fId, name)
        }
    }

    inner class FriendHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val letter: TextView = itemView.findViewById(R.id.letter)
        private val line: View = itemView.findViewById(R.id.line)
        private val item: ViewGroup = itemView.findViewById(R.id.item)
        private val check: TextView = itemView.findViewById(R.id.check)
        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)

        init {
            item.setOnClickListener {
                doWithPosition {
                    // Friends are toggled by FriendModel.id in the same list that holds contact
                    // ids.
                    val fId = (getItem(it) as FriendModel).id
                    if (selectedIds.contains(fId)) {
                        selectedIds.remove(fId)
                    } else {
                        selectedIds.add(fId)
                    }
                    selectChanged()
                    notifyDataSetChanged()
                }
            }
        }

        fun bind(friend: FriendModel, position: Int) {
            // A letter header shows at position 0, after a non-friend item, or when firstLetter
            // differs from the previous friend's; e.g. if Amy and Alan give the same letter and
            // Bob does not, headers appear at Amy and Bob only.
            val char = friend.displayName.firstLetter()
            if (position == 0) {
                letter.text = char.toString()
                line.visibility = View.VISIBLE
            } else {
                if (getItem(position - 1) is FriendModel) {
                    val lastFriend = getItem(position - 1) as FriendModel
                    if (char == lastFriend.displayName.firstLetter()) {
                        line.visibility = View.GONE
                    } else {
                        letter.text = char.toString()
                        line.visibility = View.VISIBLE
                    }
                } else {
                    letter.text = char.toString()
                    line.visibility = View.VISIBLE
                }
            }
            // letter follows line's visibility, so a hidden header may keep old text from a
            // recycled row but never shows it.
            letter.visibility = if (line.isGone) View.GONE else View.VISIBLE
            check.isSelected = selectedIds.contains(friend.id)
            avatar.bind(friend.id, name)
        }
    }
}
