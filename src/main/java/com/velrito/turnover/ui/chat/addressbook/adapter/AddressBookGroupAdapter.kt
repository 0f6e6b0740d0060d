/*
 * Lists group circles in the address book with the same row layout as the friend list: each row
 * shows the circle's name and avatar image, gives the name's first letter to the letter
 * decoration, and opens that circle's chat when tapped.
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
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.decoration.LetterShowListener

class AddressBookGroupAdapter : BaseAdapter<CircleModel, AddressBookGroupAdapter.ViewHolder>(),
    LetterShowListener {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.adapter_address_book))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onLetterShow(position: Int): Char {
        // Uses the same name that bind writes into the row, so the letter matches the text shown.
        return getItem(position).name.firstLetter()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name = view.findViewById<TextView>(R.id.name)
        private val avatar = view.findViewById<AvatarView>(R.id.avatar)

        init {
            // Set once per holder before any bind, so the circle is read from the position when
            // the click happens; the last argument is 1 where the friend adapter passes 0.
            view.setOnClickListener { v ->
                doWithPosition { position ->
                    ChatActivity.launch(v.context, getItem(position).id, 1)
                }
            }
        }

        fun bind(circle: CircleModel) {
            name.text = circle.name
            // The image is loaded from the circle's avatar value through the loadImageForAvatar
            // extension, not through AvatarView.bind as in the friend rows.
            avatar.loadImageForAvatar(circle.avatar)
        }
    }
}
