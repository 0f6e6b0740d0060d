/*
 * Writes a privacy notice into a TextView saying the friend is not a contact of anyone else in the
 * group, with the friend's name as a clickable span that calls launch.
 */
package com.velrito.turnover.ui.chat.adapter

import android.text.SpannableString
import android.widget.TextView

import com.velrito.turnover.common.extension.launch
import com.velrito.turnover.common.extension.setClickSpan
import com.velrito.turnover.model.FriendModel

object WarningStrangerBinder : (TextView, FriendModel) -> Unit {

    override fun invoke(v: TextView, friend: FriendModel) {
        v.text = null
        v.append("“")
        v.append(SpannableString(friend.displayName).apply {
            setClickSpan(0xFF4C87C1.toInt()) {
                friend.launch(v.context)
            }
        })
        v.append("”与群里其他人都不是通讯录好友，请注意隐私安全")
    }

}
