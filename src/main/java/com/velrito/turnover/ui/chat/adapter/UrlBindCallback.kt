/*
 * Receives a load result and a message id, and shows the holder's title set to the message's url
 * title.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.model.message.MessageModel

class UrlBindCallback(private val holder: ChatMessageAdapter.UrlHolder, private val message: MessageModel) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, messageId: String?) {
        // The title is shown only on success, and only if the id matches, so results for a message
        // the reused holder no longer shows are ignored.
        if (success && message.id == messageId) {
            holder.title.visibility = View.VISIBLE
            holder.title.text = message.media.url.title
        }
    }
}
