/*
 * Forwards the adapter's avatar long-click on a message to the provider's activity for handling.
 */
package com.velrito.turnover.ui.interest

import com.velrito.turnover.model.message.MessageModel

internal class AdapterAvatarLongClickHandler(private val owner: InterestChatAdapterProvider) :
    (MessageModel) -> Unit
{
    override fun invoke(message: MessageModel)
    {
        owner.activity.handleAvatarLongClick(message)
    }
}
