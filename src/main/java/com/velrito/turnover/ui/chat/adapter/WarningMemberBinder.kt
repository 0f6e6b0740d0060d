/*
 * Shows that one member invited another into the group chat. Invoked with the inviter, it asks
 * holder.content.bind to resolve target into a second friend, then rebuilds the text with both
 * names as clickable spans that launch their friend.
 */
package com.velrito.turnover.ui.chat.adapter

import android.text.SpannableString
import android.widget.TextView

import com.velrito.turnover.common.extension.launch
import com.velrito.turnover.common.extension.setClickSpan
import com.velrito.turnover.model.FriendModel

class WarningMemberBinder(
    private val holder: ChatMessageAdapter.WarningHolder,
    private val target: String
) : (TextView, FriendModel) -> Unit {

    override fun invoke(view: TextView, friend1: FriendModel) {
        holder.content.bind(target) { v, friend2 ->
            v.text = null
            v.append("“")
            v.append(SpannableString(friend1.displayName).apply {
                setClickSpan(0xFF4C87C1.toInt()) {
                    friend1.launch(v.context)
                }
            })
            // friend1 is the inviter and friend2, resolved from target, is the one invited.
            v.append("”邀请“")
            v.append(SpannableString(friend2.displayName).apply {
                setClickSpan(0xFF4C87C1.toInt()) {
                    friend2.launch(v.context)
                }
            })
            v.append("”加入了群聊")
        }
    }
}
