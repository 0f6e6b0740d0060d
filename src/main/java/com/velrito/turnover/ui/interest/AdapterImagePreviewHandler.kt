/*
 * Relays the adapter's image preview request, with the message and image index, to the provider's
 * activity.
 */
package com.velrito.turnover.ui.interest

import com.velrito.turnover.model.message.MessageModel

internal class AdapterImagePreviewHandler(private val owner: InterestChatAdapterProvider) :
    (MessageModel, Int) -> Unit
{
    override fun invoke(message: MessageModel, index: Int)
    {
        owner.activity.handleImagePreview(message, index)
    }
}
