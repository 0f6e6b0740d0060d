/*
 * Opens a web page tied to a message id and, when the activity is destroyed, passes that message
 * with the current trueTime to messageManager.update.
 */
package com.velrito.turnover.ui.webview

import android.content.Context
import android.content.Intent

import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.manager.account.messageManager

import java.util.Date

/**
 * 阅后即焚内加载的网页
 */
class BurnWebActivity : WebActivity() {

    companion object {
        const val INTENT_MESSAGE_ID = "intent_message_id"

        fun launch(context: Context, url: String, msgId: String) {
            val i = Intent(context, BurnWebActivity::class.java)
            i.putExtra(WEB_URL, url)
            // NEW_TASK lets a non-activity context start it.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            i.putExtra(INTENT_MESSAGE_ID, msgId)
            context.startActivity(i)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val msgId = intent.getStringExtra(INTENT_MESSAGE_ID)
        // Nothing happens without an id or a stored message, or when source is 0.
        msgId?.let {
            val msg = messageManager.getMessage(msgId)
            msg?.apply {
                if (source != 0)
                    messageManager.update(this, Date().trueTime)
            }
        }
    }
}
