/*
 * Searches the messages of one chat session and shows the matches in a paged list, with buttons
 * that open the calendar and media views of the same session. The session id comes from the launch
 * intent, or from saved state when the intent has none, and is resolved to a session once in
 * onCreate. Starting a search hides the module layout and shows the list. loadResults runs the
 * query on the IO thread and fills the adapter on the main thread. Scrolling to the end fetches
 * the next page, and tapping a result opens the chat at that message.
 */
package com.velrito.turnover.ui.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.runIO
import com.velrito.turnover.common.extension.runMain
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.chat.adapter.ChatHistoryAdapter
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton
import com.velrito.turnover.widget.search.TurnoverSearchBar

class ChatHistoryActivity : BaseActivity(), View.OnClickListener {

    /**
     * Last non-empty query passed to loadResults, kept so the scroll listener can request further
     * pages for the same query.
     */
    private var keywords: String? = null

    companion object {
        private const val TAG_SESSION_ID = "TAG_SESSION_ID"
        fun launch(context: Context, sessionId: String) {
            val intent = Intent(context, ChatHistoryActivity::class.java)
            intent.putExtra(TAG_SESSION_ID, sessionId)
            context.startActivity(intent)
        }
    }

    private lateinit var sessionId: String
    private lateinit var adapter: ChatHistoryAdapter
    private var session: SessionModel? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that onCreate can still find the session id when the intent carries no extra.
        outState.putString(TAG_SESSION_ID, sessionId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_history)

        // The intent extra wins over saved state, with an empty string as the last fallback. If
        // getSession returns null, loadResults returns at once and tapping a result does nothing.
        sessionId =
            intent.getStringExtra(TAG_SESSION_ID) ?: savedInstanceState?.getString(TAG_SESSION_ID)
                    ?: ""
        session = sessionManager.getSession(sessionId)

        // Title Bar
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        // Search Bar
        findViewById<TurnoverSearchBar>(R.id.search_bar).setOnSearchListener(object :
            TurnoverSearchBar.OnSearchListener {
            override fun onSearchStart() {
                findViewById<ConstraintLayout>(R.id.module_layout).visibility = View.GONE
                findViewById<RecyclerView>(R.id.list).visibility = View.VISIBLE
            }

            override fun onSearchStop() {
                findViewById<ConstraintLayout>(R.id.module_layout).visibility = View.VISIBLE
                // The adapter is emptied so the next search starts from an empty list rather than
                // from the old results.
                adapter.clear()
                findViewById<RecyclerView>(R.id.list).visibility = View.GONE
                findViewById<View>(R.id.background).visibility = View.GONE
            }

            override fun onSearch(text: String) {
                loadResults(text)
            }

        })

        // The callback gets a message id and position and opens the chat only when the session was
        // resolved.
        adapter = ChatHistoryAdapter { messageID, position ->
            session?.let {
                ChatActivity.launch(this, it.target, messageID, position)
            }
        }
        // Shows the background view only when the adapter is empty after a full data-set change.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                findViewById<View>(R.id.background).visibility =
                    if (adapter.getItems().isEmpty()) View.VISIBLE else View.GONE
            }
        })
        val llm = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.list).layoutManager = llm
        // Zero durations make item changes and removals take effect without animation.
        findViewById<RecyclerView>(R.id.list).itemAnimator?.changeDuration = 0
        findViewById<RecyclerView>(R.id.list).itemAnimator?.removeDuration = 0
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        findViewById<RecyclerView>(R.id.list).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Paging: when scrolling stops with the last item visible, the next page is
                // requested at the current count as offset. For example, with 20 items and last
                // visible position 19, loadResults(keywords, true) asks for results from offset
                // 20.
                if (llm.itemCount != 0) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (llm.findLastVisibleItemPosition() != llm.itemCount - 1) {
                            return
                        }
                        loadResults(keywords, true)
                    }
                }
            }
        })

        findViewById<TurnoverButton>(R.id.calendar).setOnClickListener(this)
        findViewById<TurnoverButton>(R.id.media).setOnClickListener(this)
    }

    override fun onBackPressed() {
        // While results are shown, the module layout is hidden, so back restores the module view
        // as onSearchStop does instead of closing the screen.
        if (findViewById<ConstraintLayout>(R.id.module_layout).visibility == View.GONE) {
            findViewById<ConstraintLayout>(R.id.module_layout).visibility = View.VISIBLE
            adapter.clear()
            findViewById<View>(R.id.background).visibility = View.GONE
            findViewById<RecyclerView>(R.id.list).visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.calendar -> ChatHistoryCalendarActivity.launch(this, sessionId)
            R.id.media -> ChatHistoryMediaActivity.launch(this, sessionId)
        }
    }

    /**
     * With more false the results are replaced, starting from offset 0. With more true they are
     * appended, using the adapter's item count as the offset. A null or empty query, or a missing
     * session, loads nothing.
     */
    private fun loadResults(keywords: String?, more: Boolean = false) {
        if (keywords.isNullOrEmpty() || session == null) return
        this.keywords = keywords
        runIO {
            adapter.setKeywords(keywords)
            val messages =
                messageManager.searchMessages(keywords, if (more) adapter.itemCount else 0, session!!.id).apply {
                    forEach {
                        println(it.content)
                    }
                }
            // Adapter contents change only on the main thread.
            runMain {
                if (!more) {
                    adapter.reset(messages)
                } else {
                    adapter.addAll(messages)

                }
            }
        }
    }

}
