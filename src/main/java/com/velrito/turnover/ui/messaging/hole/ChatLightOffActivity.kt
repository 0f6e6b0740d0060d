/*
 * Lists the circles whose anonymous flag is 0 and, when one is tapped, opens an anonymous chat for
 * it. onCreate sets up the title bar and a vertical RecyclerView, filters circleManager's circles,
 * shows the empty view when none remain and hands the list to the adapter. Taps reach start
 * through the adapter's callback, which checks the circle again, creates a circle session, turns
 * anonymous mode on for it and launches AnonymousChatActivity.
 */
package com.velrito.turnover.ui.messaging.hole

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.anonymousManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.chat.AnonymousChatActivity
import com.velrito.turnover.widget.TitleBar

class ChatLightOffActivity : BaseActivity() {

    /**
     * Built on first access in onCreate; the lambda receives the tapped CircleModel and passes it
     * to start.
     */
    val adapter by lazy {
        LightOffAdapter {
            start(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_light_off)

        // Only on API 23 and above: after fullscreen(false) the title bar gets top padding equal
        // to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(false)
            findViewById<TitleBar>(R.id.title_bar).padding(top = statusBarHeight)
        }

        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        // 只显示允许熄灯的圈子
        val data = circleManager.getAllCircles().filter {
            it.anonymous == 0
        }
        // The empty view is only ever made visible here, and reset still runs with the empty list.
        if (data.isEmpty()) {
            findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
        }
        adapter.reset(data)
    }

    private fun start(chat: CircleModel) {
        // Repeats the onCreate filter, so start rejects such a circle whatever list the adapter
        // holds.
        if (chat.anonymous != 0) {
            // 圈子不支持熄灯模式
            toast("这个群组不允许熄灯")
            return
        }

        // 判断可以使用匿名功能
        if (!anonymousManager.canAnonymous(chat)) {
            toast("熄灯仅限每晚18:00-次日6:00开放")
            return
        }

        // The session is created before openAnonymous is called on it, and both happen before the
        // chat screen is launched with the circle id.
        val session = sessionManager.createSession(chat.id, ChatType.CIRCLE)
        anonymousManager.openAnonymous(session, true)

        AnonymousChatActivity.launch(this, chat.id)
    }

    companion object {

        fun launch(context: Context) {
            val intent = Intent(context, ChatLightOffActivity::class.java)
            context.startActivity(intent)
        }
    }
}
