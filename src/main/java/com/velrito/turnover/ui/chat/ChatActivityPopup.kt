/*
 * Each call builds a MessagePopup whose message action calls touchOutside on the navigation bar,
 * then turns on the activity's check mode for that message.
 */
package com.velrito.turnover.ui.chat

import com.velrito.turnover.R
import com.velrito.turnover.widget.MessagePopup
import com.velrito.turnover.widget.chat.ChatNavigationBar

class ChatActivityPopup(
    private val activity: ChatActivity
) : () -> MessagePopup {
    override fun invoke(): MessagePopup = MessagePopup(activity) { message ->
        activity.findViewById<ChatNavigationBar>(R.id.nav_bar).touchOutside()
        activity.setCheckMode(true, message)
    }
}
