/*
 * Orders messages by ascending send time, casting each element to MessageModel, so any other type
 * throws ClassCastException.
 */
package com.velrito.turnover.ui.interest

import com.velrito.turnover.model.message.MessageModel

class MessageSendTimeComparator<T> : Comparator<T>
{
    override fun compare(first: T, second: T): Int
    {
        return (first as MessageModel).sendTime.compareTo((second as MessageModel).sendTime)
    }
}
