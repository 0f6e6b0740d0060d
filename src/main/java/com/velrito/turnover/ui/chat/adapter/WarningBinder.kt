/*
 * Builds the invite notice in a TextView: the friend's display name inside quote marks as a
 * colored clickable span that calls friend.launch, then the fixed invite text.
 */
package com.velrito.turnover.ui.chat.adapter

import android.text.SpannableString
import android.widget.TextView
import com.velrito.turnover.common.extension.launch
import com.velrito.turnover.common.extension.setClickSpan
import com.velrito.turnover.model.FriendModel

object WarningBinder : (TextView, FriendModel) -> Unit {
    override fun invoke(v: TextView, friend: FriendModel) {
        // The view is cleared first because every later call appends.
        v.text = null
        v.append("“")
        val string = SpannableString(friend.displayName)
        string.setClickSpan(color = 0xFF4C87C1.toInt()) {
            friend.launch(v.context)
        }
        v.append(string)
        v.append("”邀请你加入了群聊")
    }
}
