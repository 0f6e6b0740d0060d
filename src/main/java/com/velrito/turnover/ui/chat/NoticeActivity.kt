/*
 * Shows the messages of one fixed notice session as a read-only list, newest first. onCreate looks
 * the session up, opens it and loads its messages into NoticeAdapter. onDestroy notifies that the
 * session's messages changed and then closes it, so the stored session pairs the open with the
 * close.
 */
package com.velrito.turnover.ui.chat

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.toMessageTime
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter

import kotlinx.android.synthetic.main.activity_simple_list.*

class NoticeActivity : BaseActivity() {

    // Stays null when the notice session does not exist, which leaves the list empty and makes
    // onDestroy skip the notify and close calls.
    private var session: SessionModel? = null
    private val adapter = NoticeAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        title_bar.setTitleText("系统通知")
        title_bar.setLeftClickListener { finish() }
        // Pull-to-refresh is turned off because the list is filled once in onCreate and never
        // reloaded.
        refresh_layout.isEnabled = false
        list.layoutManager = LinearLayoutManager(this)
        list.itemAnimator = null
        list.adapter = adapter
        session = sessionManager.getSession("<\$notice\$>")?.also { session ->
            sessionManager.openSession(session)
            // Int.MAX_VALUE as the count asks for every stored message; sorting by sendTime
            // descending then puts a later message above an earlier one.
            val messages = messageManager.getMessages(session, null, Int.MAX_VALUE)
            adapter.reset(messages.sortedByDescending { it.sendTime })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        session?.also {
            // The change notice is sent for the session's id before the session opened in onCreate
            // is closed.
            messageManager.notifySessionMessageChanged(it.id)
            sessionManager.closeSession(it)
        }
    }

    class NoticeAdapter : BaseAdapter<MessageModel, NoticeAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(parent.inflate(R.layout.item_system_notice))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title = itemView.findViewById<TextView>(R.id.title)
            private val time = itemView.findViewById<TextView>(R.id.time)
            private val content = itemView.findViewById<TextView>(R.id.content)

            fun bind(message: MessageModel) {
                // A message without describe1 gets the fixed default title instead of an empty
                // one.
                title.text = message.describe1 ?: "系统通知"
                time.text = message.sendTime.toMessageTime()
                content.text = message.content
            }
        }
    }

}
