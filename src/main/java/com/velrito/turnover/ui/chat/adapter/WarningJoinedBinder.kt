/*
 * Writes into a TextView that the friend joined the group chat, quoting the friend's display name
 * as a clickable span that calls launch.
 */
package com.velrito.turnover.ui.chat.adapter

import android.text.SpannableString
import android.widget.TextView

import com.velrito.turnover.common.extension.launch
import com.velrito.turnover.common.extension.setClickSpan
import com.velrito.turnover.model.FriendModel

object WarningJoinedBinder : (TextView, FriendModel) -> Unit {

    override fun invoke(v: TextView, friend: FriendModel) {
        // Reset so the appends start from empty.
        v.text = null
        v.append("“")
        v.append(SpannableString(friend.displayName).apply {
            setClickSpan(0xFF4C87C1.toInt()) {
                friend.launch(v.context)
            }
        })
        v.append("”加入了群聊")
    }
}
