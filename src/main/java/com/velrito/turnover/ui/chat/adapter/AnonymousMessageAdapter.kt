/*
 * Shows an anonymous chat session in a RecyclerView with two kinds of row: a notice row,
 * recognised by the fixed id ANONYMOUS_NOTICE_ID, and message rows that run a self-destruct
 * countdown. Each MessageHolder owns at most one CountDownTimer. The timer starts on bind and is
 * cancelled on rebind, on recycling, or when the adapter's release() walks the attached
 * RecyclerView. Callers should call release() when the chat view goes away.
 */
package com.velrito.turnover.ui.chat.adapter

import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.model.isManager
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.CountdownProgressBar
import java.util.Date

class AnonymousMessageAdapter : BaseAdapter<MessageModel, RecyclerView.ViewHolder>() {

    private val burnedMessages = hashMapOf<String, String>()
    /**
     * Kept so release() can reach the bound holders; it stays null until the adapter is attached.
     */
    private var rv: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        rv = recyclerView
    }

    override fun getItemViewType(position: Int) =
        when (getItem(position).id) {
            ANONYMOUS_NOTICE_ID -> VIEW_TYPE_NOTICE
            else -> VIEW_TYPE_MESSAGE
        }

    /**
     * Stops this row's timer so it no longer writes into a view that may be reused for another
     * message.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is MessageHolder) holder.release()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        when (viewType) {
            VIEW_TYPE_NOTICE -> NoticeHolder(
                parent.inflate(R.layout.item_anonymous_session_notice)
            )
            else -> MessageHolder(
                parent.inflate(R.layout.item_chat_msg_anonymous)
            )
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_NOTICE -> (holder as NoticeHolder).bind(getItem(position))
            else -> (holder as MessageHolder).bind(getItem(position))
        }
    }

    /**
     * Repeated calls for the same id return early. A message not in the list is only recorded,
     * because a negative index is skipped.
     */
    fun burnMessage(message: MessageModel) {
        if (burnedMessages[message.id] != null) return
        burnedMessages[message.id] = message.id
        indexOf(message).takeIf { it >= 0 }?.let {
            notifyItemChanged(it)
        }
    }

    fun release() {
        (0 until itemCount).forEach { i ->
            rv?.findViewHolderForAdapterPosition(i)?.let {
                if (it is MessageHolder) it.release()
            }
        }
        burnedMessages.clear()
    }

    inner class NoticeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val notice: ImageView = itemView.findViewById(R.id.notice)

        fun bind(message: MessageModel) {

            // For the notice row, content holds the key passed to circleManager.getCircle. A null
            // content throws, and an unknown circle leaves the image unchanged.
            circleManager.getCircle(message.content!!).let { circle ->

                if (circle == null) return@let

                // isManager with the current account's phone picks between the two backgrounds.
                // With no account, a fixed placeholder string is checked instead.
                if (circle isManager (accountManager.currentAccount?.phone ?: "error")) {
                    notice.setImageResource(R.mipmap.ic_chat_msg_anonymous_notice_bg1)
                } else {
                    notice.setImageResource(R.mipmap.ic_chat_msg_anonymous_notice_bg2)
                }
            }
        }
    }

    inner class MessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvContent: TextView = itemView.findViewById(R.id.tv_content)
        internal val tvCountDown: TextView = itemView.findViewById(R.id.tv_count_down)
        internal val progressBar: CountdownProgressBar = itemView.findViewById(R.id.progress_bar)

        private var countdown: CountDownTimer? = null

        fun bind(message: MessageModel) {
            tvContent.text = message.content
            startCountdown(message)
        }

        fun release() {
            stopCountdown()
        }

        private fun startCountdown(message: MessageModel) {
            // Any earlier timer is cancelled first, so a rebound holder never has two timers
            // updating the same views.
            stopCountdown()
            // A destroy value of 0, or an already destroyed message, starts no timer and leaves
            // the countdown views as last bound.
            if (message.destroy == 0 || message.isDestroyed()) return
            val max = message.destroy
            progressBar.progressMax = message.destroy
            // Duration is send time plus destroy seconds minus trueTime. For example, destroy 10
            // sent 4000 ms ago gives 6000 ms with 500 ms ticks. Each tick shows whole seconds
            // left, so the bar reads 6 of a maximum of 10.
            countdown = object : CountDownTimer(
                message.sendTime + max * 1000 - Date().trueTime,
                500
            ) {
                override fun onTick(millisUntilFinished: Long) {
                    (millisUntilFinished / 1000).let {
                        tvCountDown.text = "剩${it}″"
                        progressBar.progress = it.toInt()
                    }
                }

                override fun onFinish() {
                }
            }.also { it.start() }
        }

        private fun stopCountdown() {
            countdown?.cancel()
            countdown = null
        }
    }

    companion object {
        private const val VIEW_TYPE_MESSAGE = 0
        private const val VIEW_TYPE_NOTICE = 1

        const val ANONYMOUS_NOTICE_ID = "anonymous_notice_id"
    }
}
