/*
 * Lists chat messages for a history view, rendering each message text with the current keywords
 * through textRender. Tapping a row reports that message's session type and send time through the
 * click callback. Rows for anonymous messages keep their space but hide the sender.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.textRender
import com.velrito.turnover.common.extension.toMessageTime
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView

class ChatHistoryAdapter(val click: (Int, Long) -> Unit) :
    BaseAdapter<MessageModel, ChatHistoryAdapter.ViewHolder>() {

    /**
     * Read on every bind. setKeywords sends no notify, so rows that are already bound keep the old
     * keywords until they are rebound.
     */
    private var keywords = ""

    fun setKeywords(keywords: String) {
        this.keywords = keywords
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_chat_history_text, parent, false
        )
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
        val content: TextView = itemView.findViewById(R.id.content)
        val time: TextView = itemView.findViewById(R.id.time)

        init {
            itemView.setOnClickListener {
                itemView.repeatClickLock()
                // A holder that is being removed or not yet laid out reports NO_POSITION, and
                // getItem would then get an invalid index.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                getItem(position).apply {
                    click(this.sessionType, this.sendTime)
                }
            }
        }

        fun bind(message: MessageModel) {
            // Anonymous messages skip avatar and name binding and hide both, so the sender is not shown.
            val senderVisibility = if (message.anonymous) View.INVISIBLE else View.VISIBLE
            // Visibility is set on every bind because holders are reused: a row that last showed
            // an anonymous message must be made visible again.
            avatar.visibility = senderVisibility
            name.visibility = senderVisibility
            if (!message.anonymous) {
                avatar.bind(message.sender, name)
            }
            time.text = message.sendTime.toMessageTime()

            // A message with null content throws here.
            content.textRender(keywords, message.content!!)
        }
    }
}
