/*
 * Turns a picker dialog choice into an RTC call to the session target. Positions 0 and 1 pass
 * their own index as the third argument, and any other position does nothing.
 */
package com.velrito.turnover.ui.chat

import com.velrito.turnover.manager.account.rtcManager

class ChatActivityPickerDialogItemClick(val activity: ChatActivity) : Function1<Int, Unit> {
  override fun invoke(position: Int) {
    when (position) {
      0 -> rtcManager.callRTC(activity, activity.session.target, 0, false)
      1 -> rtcManager.callRTC(activity, activity.session.target, 1, false)
    }
  }
}
