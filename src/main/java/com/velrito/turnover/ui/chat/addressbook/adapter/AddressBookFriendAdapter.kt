/*
 * Lists friends in the address book: each row binds a FriendModel to the shared
 * adapter_address_book layout, gives the first letter of its display name to the letter
 * decoration, and opens a chat with that friend when tapped.
 */
package com.velrito.turnover.ui.chat.addressbook.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.firstLetter
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.decoration.LetterShowListener

class AddressBookFriendAdapter : BaseAdapter<FriendModel, AddressBookFriendAdapter.ViewHolder>(),
    LetterShowListener {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.adapter_address_book))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Letter for the row at position, taken from the friend's displayName.
     */
    override fun onLetterShow(position: Int): Char {
        return getItem(position).displayName.firstLetter()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name = view.findViewById<TextView>(R.id.name)
        private val avatar = view.findViewById<AvatarView>(R.id.avatar)

        init {
            // Set once per holder before any bind, so the item is read from the position when the
            // click happens; 0 is passed where the group adapter passes 1.
            view.setOnClickListener { v ->
                doWithPosition { position ->
                    ChatActivity.launch(v.context, getItem(position).id, 0)
                }
            }
        }

        fun bind(friend: FriendModel) {
            // The name TextView goes to the avatar widget; this holder never sets its text itself.
            avatar.bind(friend.id, name)
        }
    }
}
