package com.velrito.turnover.ui.messaging

import android.animation.ArgbEvaluator
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.toSimpleTime
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.account.pushBlocker
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.interest.InterestChatActivity
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.NameView

class InterestSessionAdapter(
    val clickTop: ((SessionModel) -> Unit)? = null,
    val clickDelete: ((SessionModel) -> Unit)? = null
) : BaseAdapter<SessionModel, InterestSessionAdapter.ViewHolder>() {

    private val evaluator = ArgbEvaluator()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_interest_session))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val top = itemView.findViewById<TextView>(R.id.top)
        private val delete = itemView.findViewById<TextView>(R.id.delete)
        private val avatar = itemView.findViewById<AvatarView>(R.id.avatar)
        private val name = itemView.findViewById<TextView>(R.id.name)
        private val unread = itemView.findViewById<View>(R.id.unread)
        private val verify = itemView.findViewById<TextView>(R.id.verify)
        private val sender = itemView.findViewById<NameView>(R.id.sender)
        private val type = itemView.findViewById<ImageView>(R.id.type)
        private val message = itemView.findViewById<TextView>(R.id.message)
        private val time = itemView.findViewById<TextView>(R.id.time)
        private val status = itemView.findViewById<ImageView>(R.id.status)

        /**
         * Listeners are set once per holder. Each click looks up its item then instead of
         * capturing it at bind, so a rebound holder opens the right session.
         */
        init {
            itemView.setOnClickListener { view ->
                doWithPosition {
                    val item = getItem(it)
                    InterestChatActivity.launch(view.context, item.target)
                }
            }
            top.setOnClickListener {
                doWithPosition {
                    clickTop?.invoke(getItem(it))
                }
            }
            delete.setOnClickListener {
                doWithPosition {
                    clickDelete?.invoke(getItem(it))
                }
            }
        }

        fun bind(session: SessionModel) {
            // A null interest falls back to the default avatar and placeholder name.
            val interest = interestManager.getInterest(session.target)
            if (interest != null) {
                avatar.loadImageForAvatar(interest.avatar)
                name.text = interest.name
            } else {
                avatar.setImageResource(R.mipmap.ic_default_avatar)
                name.text = "未知树洞"
            }

            unread.isVisible = session.unread != 0

            sender.apply {
                val message = session.lastMessage
                if (message == null) {
                    isVisible = false
                } else {
                    // The sender text is set only when the sender appears in the interest's
                    // membersInfo.
                    interest?.membersInfo?.get(message.sender)?.let { info ->
                        text = "${info.name}:"
                    }
                    // The sender label shows only when the last message's type is 0 or more.
                    isVisible = message.type >= 0
                }
            }

            verify.isVisible = interest?.type == 3

            // A top index above 0 marks a pinned session; this sets both the label and the
            // background. updateColor must use the same rule so its starting colour matches.
            top.text = if (sessionManager.sorter.topIndex(session) > 0) {
                itemView.setBackgroundColor(color(R.color.colorDarkFrame))
                "取消\n置顶"
            } else {
                itemView.setBackgroundColor(color(R.color.colorDarkBackground))
                "置顶"
            }

            type.apply {
                // A displayIcon of 0 means no icon. setImageResource(0) clears the image and the
                // view is hidden.
                val messageType = session.lastMessage?.appearance?.displayIcon ?: 0
                setImageResource(messageType)
                isVisible = messageType != 0
            }

            message.text = session.lastMessage?.appearance?.displayContent ?: "暂无聊天内容"

            // With no last message the time text is cleared.
            time.text = session.lastMessage?.sendTime?.toSimpleTime()

            // The status uses session.id, not session.target.
            setupStatus(session.id)
        }

        private fun setupStatus(target: String) {
            // Holders are recycled, so visibility is reset on every bind. Message blocking is
            // checked before push blocking, so the refuse icon wins when both apply. INVISIBLE
            // rather than GONE keeps the icon's space in the row.
            status.isVisible = true
            when {
                pushBlocker.isBlockedMessage(target) -> {
                    status.setImageResource(R.drawable.svg_session_status_refuse)
                }
                pushBlocker.isBlockedPush(target) -> {
                    status.setImageResource(R.drawable.svg_session_status_dnd)
                }
                else -> status.visibility = View.INVISIBLE
            }
        }

        /**
         * A fraction of 0 gives the dark colours and 1 gives the light ones. ArgbEvaluator blends
         * each channel separately, so 0.5 lands halfway on each.
         */
        fun updateColor(position: Int, fraction: Float) {
            val color = if (sessionManager.sorter.topIndex(getItem(position)) > 0) {
                color(R.color.colorDarkFrame)
            } else {
                color(R.color.colorDarkBackground)
            }
            itemView.setBackgroundColor(
                evaluator.evaluate(
                    fraction,
                    color,
                    color(R.color.colorBackground)
                ) as Int
            )
            name.setTextColor(
                evaluator.evaluate(
                    fraction,
                    color(R.color.colorDarkTitle),
                    color(R.color.colorTitle)
                ) as Int
            )
            message.setTextColor(
                evaluator.evaluate(
                    fraction,
                    color(R.color.colorDarkSubTitle),
                    color(R.color.colorSubtitle)
                ) as Int
            )
            sender.setTextColor(
                evaluator.evaluate(
                    fraction,
                    color(R.color.colorDarkSubTitle),
                    color(R.color.colorSubtitle)
                ) as Int
            )
        }

        private fun color(@ColorRes id: Int) = ContextCompat.getColor(itemView.context, id)
    }
}
