/*
 * Binds a list of sessions to rows that show title, avatar, last message, time, unread dot, pin
 * label and push status. The row's type decides both its title and where a click goes; subclasses
 * override openItem and bindTitle to change this. Pin and delete buttons pass the row's session to
 * the optional callbacks from the constructor. Pin state is read from sessionManager.sorter and
 * sets both the button label and the background, and updateColor blends that background while the
 * row is swiped.
 */
package com.velrito.turnover.ui.messaging

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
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
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.toSimpleTime
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.pushBlocker
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.chat.NoticeActivity
import com.velrito.turnover.ui.chat.ResolveApplyActivity
import com.velrito.turnover.ui.chat.accost.AccostActivity
import com.velrito.turnover.widget.AvatarView

/**
 * 会话列表：点击打开聊天；陌生人会话打开陌生人收件箱，申请与通知会话打开各自页面
 */
open class MessagingSessionAdapter(
    val clickTop: ((SessionModel) -> Unit)? = null,
    val clickDelete: ((SessionModel) -> Unit)? = null
) : BaseAdapter<SessionModel, MessagingSessionAdapter.ViewHolder>() {

    /**
     * One evaluator is shared by all rows. It holds no state between calls.
     */
    private val evaluator = ArgbEvaluator()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_session, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Strangers, applications and notices open their own screens without using the session target.
     * Every other type opens ChatActivity for the target.
     */
    open fun openItem(context: Context, session: SessionModel) {
        when (session.type) {
            ChatType.STRANGER -> context.startActivity(Intent(context, AccostActivity::class.java))
            ChatType.APPLY_MANAGE -> context.startActivity(Intent(context, ResolveApplyActivity::class.java))
            ChatType.NOTICE -> context.startActivity(Intent(context, NoticeActivity::class.java))
            else -> ChatActivity.launch(context, session.target, session.type)
        }
    }

    open fun bindTitle(session: SessionModel, avatar: AvatarView, name: TextView) {
        when (session.type) {
            // A circle not known to circleManager gets a null avatar and a fixed placeholder name.
            ChatType.CIRCLE -> circleManager.getCircle(session.target).let {
                avatar.loadImageForAvatar(it?.avatar)
                name.text = it?.name ?: "群组"
            }
            ChatType.STRANGER -> {
                avatar.setImageResource(R.mipmap.ic_special_avatar)
                name.text = "陌生人消息"
            }
            ChatType.APPLY_MANAGE, ChatType.NOTICE -> {
                // Falls back to the default avatar when ChatType has no icon for the type.
                avatar.setImageResource(ChatType.icon(session.type) ?: R.mipmap.ic_default_avatar)
                name.text = ChatType.name(session.type)
            }
            else -> avatar.bind(session.target, name)
        }
    }

    /**
     * Declared inner so its listeners can call the adapter's overridable openItem and bindTitle
     * and reach its callbacks.
     */
    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val top = itemView.findViewById<TextView>(R.id.top)
        private val delete = itemView.findViewById<TextView>(R.id.delete)
        private val avatar = itemView.findViewById<AvatarView>(R.id.avatar)
        private val name = itemView.findViewById<TextView>(R.id.name)
        private val unread = itemView.findViewById<View>(R.id.unread)
        private val type = itemView.findViewById<ImageView>(R.id.type)
        private val message = itemView.findViewById<TextView>(R.id.message)
        private val time = itemView.findViewById<TextView>(R.id.time)
        private val status = itemView.findViewById<ImageView>(R.id.status)

        init {
            // Each listener looks up the item by position when clicked rather than keeping the
            // session it was bound with, so a row that moves or is rebound acts on its current
            // item.
            itemView.setOnClickListener { view -> doWithPosition { openItem(view.context, getItem(it)) } }
            top.setOnClickListener { doWithPosition { clickTop?.invoke(getItem(it)) } }
            delete.setOnClickListener { doWithPosition { clickDelete?.invoke(getItem(it)) } }
        }

        fun bind(session: SessionModel) {
            bindTitle(session, avatar, name)
            // Any nonzero unread count shows the dot.
            unread.isVisible = session.unread != 0
            // A top index above zero marks a pinned session. The label then offers to unpin, split
            // over two lines.
            top.text = if (sessionManager.sorter.topIndex(session) > 0) "取消\n置顶" else "置顶"
            itemView.setBackgroundColor(baseColor(session))
            // With no last message or no icon the id becomes 0, which hides the type icon.
            val icon = session.lastMessage?.appearance?.displayIcon ?: 0
            type.setImageResource(icon)
            type.isVisible = icon != 0
            message.text = session.lastMessage?.appearance?.displayContent ?: "暂无聊天内容"
            time.text = session.lastMessage?.sendTime?.toSimpleTime()
            status.visibility = View.VISIBLE
            // Blocked messages take priority over blocked push when both apply. INVISIBLE rather
            // than GONE keeps the row's layout stable.
            when {
                pushBlocker.isBlockedMessage(session.id) -> status.setImageResource(R.drawable.svg_session_status_refuse)
                pushBlocker.isBlockedPush(session.id) -> status.setImageResource(R.drawable.svg_session_status_dnd)
                else -> status.visibility = View.INVISIBLE
            }
        }

        /**
         * 侧滑时背景由原色渐变为分隔色
         */
        fun updateColor(position: Int, fraction: Float) {
            // A fraction of 0 gives the row's base color and 1 gives the divider color. Pinned
            // rows already use the divider color, so they do not change.
            itemView.setBackgroundColor(evaluator.evaluate(fraction, baseColor(getItem(position)), color(R.color.colorDivider)) as Int)
        }

        private fun baseColor(session: SessionModel) =
            color(if (sessionManager.sorter.topIndex(session) > 0) R.color.colorDivider else R.color.colorBackground)

        private fun color(@ColorRes id: Int) = ContextCompat.getColor(itemView.context, id)
    }
}
