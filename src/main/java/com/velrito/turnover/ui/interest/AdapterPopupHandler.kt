/*
 * Relays a message long-click to the activity's popup, passing the pressed view along with the
 * message.
 */
package com.velrito.turnover.ui.interest

import android.view.View

import com.velrito.turnover.model.message.MessageModel

internal class AdapterPopupHandler(private val owner: InterestChatAdapterProvider) :
    (View, MessageModel) -> Unit
{
    override fun invoke(view: View, message: MessageModel)
    {
        owner.activity.popup.showAsMessage(view, message)
    }
}
