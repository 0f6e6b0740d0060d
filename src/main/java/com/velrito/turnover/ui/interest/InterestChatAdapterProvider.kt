/*
 * Builds the chat message adapter for the activity. It wires message long-click, image preview and
 * avatar long-click to handler objects that each keep this provider and reach the activity through
 * it.
 */
package com.velrito.turnover.ui.interest

import com.velrito.turnover.ui.chat.adapter.ChatMessageAdapter

internal class InterestChatAdapterProvider(val activity: MessageChatActivity) :
    () -> ChatMessageAdapter
{
    override fun invoke(): ChatMessageAdapter
    {
        // The message list keeps the adapter's default value
        return ChatMessageAdapter(
            onMessageLongClick = AdapterPopupHandler(this),
            onMessagePreview = AdapterImagePreviewHandler(this),
            onAvatarLongClick = AdapterAvatarLongClickHandler(this)
        )
    }
}
