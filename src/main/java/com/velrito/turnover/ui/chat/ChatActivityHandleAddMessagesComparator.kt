/*
 * Orders messages by ascending send time, casting each element to MessageModel, so any other
 * element type throws ClassCastException.
 */
package com.velrito.turnover.ui.chat

import com.velrito.turnover.model.message.MessageModel

class ChatActivityHandleAddMessagesComparator<T> : Comparator<T> {
  override fun compare(o1: T, o2: T): Int {
    return compareValues((o1 as MessageModel).sendTime, (o2 as MessageModel).sendTime)
  }
}
