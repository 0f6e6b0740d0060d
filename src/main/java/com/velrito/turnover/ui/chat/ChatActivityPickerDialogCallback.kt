/*
 * Forwards each picked position to a new ChatActivityPickerDialogItemClick built from the owner
 * dialog's activity.
 */
package com.velrito.turnover.ui.chat

class ChatActivityPickerDialogCallback(private val owner: ChatActivityPickerDialog) : (Int) -> Unit {
    override fun invoke(position: Int) = ChatActivityPickerDialogItemClick(owner.activity)(position)
}
