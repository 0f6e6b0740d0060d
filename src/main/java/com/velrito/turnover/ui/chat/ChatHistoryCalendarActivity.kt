/*
 * Lists one entry per month from a fixed starting month up to the current month, scrolled to the
 * newest. Choosing a time in the list opens the session's chat at that time. The session id is
 * read from the launch intent, or from saved state as a fallback, and resolved to a session before
 * the list is built.
 */
package com.velrito.turnover.ui.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.TitleBar
import java.util.Calendar

class ChatHistoryCalendarActivity : BaseActivity() {

    companion object {
        private const val TAG_SESSION_ID = "TAG_SESSION_ID"
        fun launch(context: Context, sessionId: String) {
            val intent = Intent(context, ChatHistoryCalendarActivity::class.java)
            intent.putExtra(TAG_SESSION_ID, sessionId)
            context.startActivity(intent)
        }
    }

    private var session: SessionModel? = null
    private lateinit var adapter: CalendarAdapter
    private lateinit var sessionId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_history_calendar)

        // Same order as the search screen: intent extra first, then saved state, then an empty
        // string. A null session makes clicks do nothing.
        sessionId =
            intent.getStringExtra(TAG_SESSION_ID) ?: savedInstanceState?.getString(TAG_SESSION_ID)
                    ?: ""
        session = sessionManager.getSession(sessionId)

        // Title Bar
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        // The adapter reports a time in milliseconds, which is forwarded to clicking.
        adapter = CalendarAdapter {
            clicking(it)
        }
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        setupMonths()
    }

    /**
     * Each month is copied into a fresh Calendar because the loop keeps moving the same calendar
     * forward. After each entry is added it advances one month and continues while that is still
     * before now. If the current time falls within the third month, the loop adds three entries:
     * the third advance passes now and ends the loop.
     */
    private fun setupMonths() {
        val months = ArrayList<Calendar>()
        val calendar = Calendar.getInstance()
        calendar.set(2016, 0, 1, 0, 0, 0)
        while (true) {
            val cal = Calendar.getInstance()
            cal.timeInMillis = calendar.timeInMillis
            months.add(cal)
            calendar.add(Calendar.MONTH, 1)
            if (calendar.timeInMillis < System.currentTimeMillis()) continue
            break
        }
        adapter.addAll(months)
        // Starts the list at the last entry, the current month.
        if (adapter.itemCount > 0) {
            findViewById<RecyclerView>(R.id.list).scrollToPosition(adapter.itemCount - 1)
        }
    }

    /**
     * Opens the chat with the session's target and type at the chosen time, only when the session
     * exists.
     */
    private fun clicking(timeMillis: Long) {
        session?.let {
            ChatActivity.launch(this, it.target, it.type, timeMillis)
        }
    }
}
