/*
 * Each call builds a SimplePickerDialog for the activity with two fixed option labels, passing the
 * picked item to a ChatActivityPickerDialogCallback made from this factory.
 */
package com.velrito.turnover.ui.chat

import com.velrito.turnover.ui.dialog.SimplePickerDialog

class ChatActivityPickerDialog(
    val activity: ChatActivity
) : () -> SimplePickerDialog {
    override fun invoke(): SimplePickerDialog {
        val callback = ChatActivityPickerDialogCallback(this)
        // The fourth dialog parameter keeps its default value
        return SimplePickerDialog(
            activity,
            "语音通话",
            "视频通话"
        ) { callback(it) }
    }
}
