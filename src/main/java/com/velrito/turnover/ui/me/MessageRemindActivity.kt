/*
 * Lists every reply from replyManager in a vertical RecyclerView and opens the matching detail
 * screen when a row is tapped. All replies are marked read when the activity is destroyed.
 */
package com.velrito.turnover.ui.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.replyManager
import com.velrito.turnover.manager.reply.ReplyModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.moment.MomentDetailsActivity
import com.velrito.turnover.ui.vision.VisionDetailActivity
import com.velrito.turnover.widget.TitleBar

/***********************************************************
 * 回复提醒
 **********************************************************/
class MessageRemindActivity : BaseActivity() {

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, MessageRemindActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_remind)
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        val adapter = MessageRemindAdapter(::clickItemLayout)
        findViewById<RecyclerView>(R.id.recyclerview).run {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            this.adapter = adapter
        }
        // The list is filled once in onCreate and is not refreshed while the activity stays open.
        adapter.addAll(replyManager.allReplies)
    }

    /**
     * onDestroy also runs when the activity is recreated after a configuration change, so replies
     * are marked read then as well.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 关闭页面时，将所有消息变为已读
        replyManager.readAllReplies()
    }

    /**
     * Type 1 opens moment details, passing the current account's phone, or an empty string when no
     * account is signed in. Type 0 opens vision details. Other types, or a null targetId, do
     * nothing.
     */
    private fun clickItemLayout(model: ReplyModel) {
        if (model.type == 1) {
            model.targetId?.let {
                MomentDetailsActivity.launch(this, it, (accountManager.currentAccount?.phone) ?: "")
            }
        } else if (model.type == 0) {
            model.targetId?.let {
                VisionDetailActivity.launch(this, it)
            }
        }
    }
}
