/*
 * Builds the chat screen's message adapter and routes its four callbacks back to the activity:
 * message click, message popup, image preview at an index, and avatar long click.
 */
package com.velrito.turnover.ui.chat

import com.velrito.turnover.ui.chat.adapter.ChatMessageAdapter

class ChatActivityAdapterInitializer(val activity: ChatActivity) : Function0<ChatMessageAdapter> {
  override fun invoke(): ChatMessageAdapter {
    return ChatMessageAdapter(
        { message -> activity.handleMessageClick(message) },
        { view, message -> activity.popup.showAsMessage(view, message) },
        { message, index -> activity.handleImagePreview(message, index) },
        { message -> activity.handleAvatarLongClick(message) }
    )
  }
}
