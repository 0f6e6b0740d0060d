/*
 * Keeps ChatGroupActivity's start button enabled only while the trimmed group name is non-empty
 * and at least one friend is selected, re-checking after each edit; the other two watcher
 * callbacks do nothing.
 */
package com.velrito.turnover.ui.chat

import android.text.Editable
import android.text.TextWatcher
import kotlinx.android.synthetic.main.activity_chat_group.*

class ChatGroupTextWatcher (private val activity: ChatGroupActivity) : TextWatcher {

    override fun afterTextChanged(editable: Editable?) {
        val trim = editable?.trim()?.toString()
        activity.btn_start.isEnabled = !trim.isNullOrEmpty() && activity.adapter.selectedFriends.isNotEmpty()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
