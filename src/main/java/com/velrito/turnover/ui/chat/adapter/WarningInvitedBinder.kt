/*
 * Writes into a TextView that you invited the friend to the group chat, with the friend's display
 * name as a clickable span that calls launch.
 */
package com.velrito.turnover.ui.chat.adapter

import android.text.SpannableString
import android.widget.TextView

import com.velrito.turnover.common.extension.launch
import com.velrito.turnover.common.extension.setClickSpan
import com.velrito.turnover.model.FriendModel

object WarningInvitedBinder : (TextView, FriendModel) -> Unit {

    override fun invoke(v: TextView, friend: FriendModel) {
        // Clearing first stops a reused view from stacking text.
        v.text = null
        v.append("你邀请“")
        v.append(SpannableString(friend.displayName).apply {
            setClickSpan(0xFF4C87C1.toInt()) {
                friend.launch(v.context)
            }
        })
        v.append("”加入了群聊")
    }

}
