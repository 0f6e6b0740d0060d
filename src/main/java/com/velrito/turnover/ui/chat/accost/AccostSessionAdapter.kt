/*
 * Reuses the session-list adapter for the stranger inbox and changes only how a row opens and how
 * its title is drawn. The parent's type-based branches for circles, strangers, applications and
 * notices do not apply here. Every row opens ChatActivity with the session's own target and type.
 * Every title comes from the avatar view's bind on the target.
 */
package com.velrito.turnover.ui.chat.accost

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.messaging.MessagingSessionAdapter
import com.velrito.turnover.widget.AvatarView

/**
 * 陌生人收件箱：每行是一个陌生人会话，点击打开该聊天
 */
class AccostSessionAdapter(
    clickTop: ((SessionModel) -> Unit)? = null,
    clickDelete: ((SessionModel) -> Unit)? = null
) : MessagingSessionAdapter(clickTop, clickDelete) {

    /**
     * Inflates the same row layout as the parent, so the parent's click and bind logic runs
     * unchanged on these rows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessagingSessionAdapter.ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_session, parent, false))

    override fun openItem(context: Context, session: SessionModel) = ChatActivity.launch(context, session.target, session.type)

    override fun bindTitle(session: SessionModel, avatar: AvatarView, name: TextView) = avatar.bind(session.target, name)

    inner class ViewHolder(itemView: View) : MessagingSessionAdapter.ViewHolder(itemView)
}
