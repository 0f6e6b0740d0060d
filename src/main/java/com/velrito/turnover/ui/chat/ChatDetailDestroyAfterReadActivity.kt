/*
 * An activity that only inflates the activity_chat_detail_destroy_after_read layout after
 * BaseActivity setup, with no state or logic of its own.
 */
package com.velrito.turnover.ui.chat

import android.os.Bundle

import com.velrito.turnover.R
import com.velrito.turnover.ui.basic.BaseActivity

class ChatDetailDestroyAfterReadActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_detail_destroy_after_read)
    }

}
