/*
 * Hosts an anonymous chat screen for one target string. The target comes from saved state or the
 * intent, and is used to open a session of type ChatType.ANONYMOUS. Messages load into
 * AnonymousMessageAdapter with a fixed notice item kept at index 0. EventBus events, filtered by
 * session id, keep the list in sync. Pull-to-refresh pages older history, and an idle scroll at
 * the bottom pages newer messages. When anonymous mode ends, or the user leaves the member list,
 * closeAnonymous swaps to ChatActivity, and this is deferred to onResume while the screen is
 * paused.
 */
package com.velrito.turnover.ui.chat

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.thirdparty.umeng.umengAgent
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.anonymousManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.anonymous.AnonymousStateModel
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.isManager
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.chat.adapter.AnonymousMessageAdapter
import com.velrito.turnover.widget.ResizeConstraintLayout
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.chat.ChatNavigationDarkBar
import com.velrito.turnover.widget.chat.LightSwitchView
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AnonymousChatActivity : BaseActivity(), CoroutineScope {

    companion object {
        private const val EXTRA_CHAT_TARGET = "extra_chat_target"
        /**
         * The target travels under EXTRA_CHAT_TARGET, which onCreate reads back after any value in
         * saved state.
         */
        fun launch(context: Context, target: String) {
            val intent = Intent(context, AnonymousChatActivity::class.java)
                .apply { putExtra(EXTRA_CHAT_TARGET, target) }
            context.startActivity(intent)
        }
    }

    private val mainScope = MainScope()
    /**
     * Delegating to mainScope makes every launch in this class run on the main dispatcher, and the
     * cancel call in onDestroy cancels all loads still running.
     */
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    /**
     * Delegates.notNull throws if this is read before onCreate assigns it, so onDestroy depends on
     * onCreate having reached that line.
     */
    private var launchTime: Long by Delegates.notNull<Long>()
    /**
     * A close request that arrived while paused is held here until onResume acts on it and clears
     * it.
     */
    private var needCloseAnonymous: Boolean = false
    private var resumed: Boolean = false
    private val layoutMgr: LinearLayoutManager by lazy { LinearLayoutManager(this) }
    private lateinit var session: SessionModel
    internal val adapter: AnonymousMessageAdapter by lazy { AnonymousMessageAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anonymous)
        launchTime = Date().trueTime

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = 0
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorDarkBackground)
        }
        // Saved state comes first, so a recreated activity reopens the same target; with neither
        // source present the target becomes an empty string.
        val target = savedInstanceState?.getString(EXTRA_CHAT_TARGET) ?: intent.getStringExtra(EXTRA_CHAT_TARGET) ?: ""
        session = sessionManager.createSession(target, ChatType.ANONYMOUS)
        session.destroy = 60
        sessionManager.openSession(session)
        sessionManager.cleanAnonymousDestroyedMessages()
        setupTitleBar()
        setupNavigationBar()
        setupMessageList()
        // Registration comes after session is assigned, because every handler in onEventBus reads
        // session.id or session.target.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (needCloseAnonymous) {
            closeAnonymous()
            needCloseAnonymous = false
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_CHAT_TARGET, session.target)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The draft text is kept on the session so setupNavigationBar can put it back the next
        // time this session opens.
        session.lastInput = findViewById<ChatNavigationDarkBar>(R.id.nav_bar).content
        messageManager.notifySessionMessageChanged(session.id)
        sessionManager.closeSession(session)
        adapter.release()
        EventBus.getDefault().unregister(this)

        // umeng 统计停留时长（分钟）
        val launchDuration = ((Date().trueTime - launchTime) / 60000).toFloat()
        umengAgent.onEvent(this, "light_time", mapOf("duration" to launchDuration))

        this.cancel()
    }

    private fun setupTitleBar() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener(View.OnClickListener { finish() })
        val circle = circleManager.getCircle(session.target)
        val anonymousState = anonymousManager.getState(session.target)
        // The title is the circle name, then the member count; a missing circle renders as the
        // text null.
        findViewById<TitleBar>(R.id.title_bar).setTitleText("${circle?.name}·${anonymousState.members.size}人")
        val account = accountManager.currentAccount
        val phone = account?.phone ?: "error"
        // Neither switch is shown unless the circle exists and its anonymous field is 0.
        if (circle == null || circle.anonymous != 0) return
        // Only a manager, judged by isManager on the account phone, gets the left switch, which
        // passes false to closeAnonymous; the right switch passes true.
        if (circle.isManager(phone)) {
            findViewById<LightSwitchView>(R.id.left_light_switch).apply {
                visibility = View.VISIBLE
                isSelected = false
                switchCallback = { anonymousManager.closeAnonymous(session, false) }
            }
        }
        findViewById<LightSwitchView>(R.id.right_light_switch).apply {
            visibility = View.VISIBLE
            isSelected = false
            switchCallback = { anonymousManager.closeAnonymous(session, true) }
        }
    }

    private fun setupNavigationBar() {
        // Showing the keyboard jumps the list to its end, so the newest message stays visible
        // above the keyboard.
        findViewById<ResizeConstraintLayout>(R.id.root).listenKeyboardEvent { shown, _ ->
            if (shown) {
                forceRollingToBottom()
            }
            findViewById<ChatNavigationDarkBar>(R.id.nav_bar).setKeyboardShown(shown)
        }
        // The bar is handed sendTextMessage, which returns true only when sending reported no
        // error.
        findViewById<ChatNavigationDarkBar>(R.id.nav_bar).setCallbacks(this::sendTextMessage)
        findViewById<ChatNavigationDarkBar>(R.id.nav_bar).apply {
            setChatType(session.type)
            // After the bar has read its field frame's width (its own post), so a draft shows inside the frame.
            post { content = session.lastInput }
        }
    }

    private fun setupMessageList() {
        val messageList = findViewById<RecyclerView>(R.id.message_list)
        messageList.adapter = adapter
        messageList.layoutManager = layoutMgr
        // With a zero change duration, notifyItemChanged from status updates redraws rows without
        // the change animation.
        messageList.itemAnimator?.changeDuration = 0
        findViewById<RecyclerView>(R.id.message_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Newer messages are requested only once scrolling has settled with the last item
                // visible; an empty list is ignored.
                if (layoutMgr.itemCount == 0 || newState != RecyclerView.SCROLL_STATE_IDLE) return
                if (layoutMgr.findLastVisibleItemPosition() != layoutMgr.itemCount - 1) return
                loadAfterMessages()
            }
        })
        findViewById<RecyclerView>(R.id.message_list).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                findViewById<ChatNavigationDarkBar>(R.id.nav_bar).touchOutside()
                // Returning false leaves the touch for RecyclerView to scroll, while the nav bar
                // is told about every touch event.
                return false
            }
        })
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadBeforeMessages()
            }
        })
        loadMessages()
    }

    /**
     * The notice item goes first, with its fixed id and the target as content; both paging methods
     * rely on it staying at index 0. This also runs again on event_session_cleaned.
     */
    private fun loadMessages() = launch {
        val items = withContext(Dispatchers.IO) { messageManager.getMessages(session, null) }
        val notice = MessageModel().apply {
            id = "anonymous_notice_id"
            content = session.target
        }
        (items as MutableList<MessageModel>).add(0, notice)
        adapter.reset(items)
        forceRollingToBottom()
    }

    private fun loadBeforeMessages() {
        // More than one item means at least one real message after the notice, and index 1 is the
        // oldest shown, so its sendTime is the history cursor; the spinner is stopped on every
        // path.
        if (adapter.itemCount > 1) {
            val before = adapter.getItems()[1]
            launch {
                val data = withContext(Dispatchers.IO) { messageManager.getHistoryMessages(session.id, before.sendTime) }
                if (data.isNotEmpty()) {
                    // Inserting at 1 keeps the notice ahead of the older messages.
                    adapter.addAll(1, data)
                } else {
                    toast("已加载全部")
                }
                findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
            }
        } else {
            findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
        }
    }

    private fun loadAfterMessages() {
        // Paging stops on an empty list, on a list holding only the notice, or when the last
        // sendTime equals the session's last message.
        if (adapter.itemCount <= 0) return
        val last = adapter.getItems().last()
        if (last.id == "anonymous_notice_id") return
        if (session.lastMessage?.sendTime == last.sendTime) return
        launch {
            // Adding 1 skips the message already shown: a last sendTime of 1000 asks for messages
            // from 1001.
            val data = withContext(Dispatchers.IO) { messageManager.getMessages(session, last.sendTime + 1) }
            adapter.addAll(data)
        }
    }

    private fun sendTextMessage(content: String): Boolean {
        val sendError = messageManager.send(content, session)
        // A null result from send means success; otherwise its description is shown as a toast and
        // false is returned.
        return if (sendError == null) true
        else {
            this.toast(sendError.sendingDescription)
            false
        }
    }

    private fun closeAnonymous() {
        ChatActivity.launch(this, session.target, 1)
        // Zero transition animations make the swap to ChatActivity appear immediate.
        overridePendingTransition(0, 0)
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // List and update events carry the session id in obj1 and the payload in obj2; the status
        // event instead carries the message itself in obj1 and is matched by its sessionId.
        when (event.action) {
            "MESSAGE_LIST_ADD" -> if (event.obj1 == session.id) handleAddMessages(event.obj2 as List<MessageModel>)
            "MESSAGE_LIST_DELETE" -> if (event.obj1 == session.id) handleDelMessages(event.obj2 as List<MessageModel>)
            "MESSAGE_UPDATE" -> if (event.obj1 == session.id) handleUpdateMessage(event.obj2 as MessageModel)
            "MESSAGE_BURN" -> if (event.obj1 == session.id) handleBurnMessage(event.obj2 as MessageModel)
            "MESSAGE_STATUS_CHANGED" -> {
                val changed = event.obj1 as MessageModel
                if (changed.sessionId == session.id) handleMessageStatusChanged(changed)
            }
            "event_session_cleaned" -> loadMessages()
            "event_anonymous_end" -> {
                // In the foreground the screen closes at once; otherwise onResume closes it. The
                // toast shows in both cases.
                if (resumed) {
                    closeAnonymous()
                } else {
                    needCloseAnonymous = true
                }
                this.toast("熄灯时段已结束，您已退出熄灯模式")
            }
            "event_anonymous_state_changed" -> {
                // The safe cast silently drops a payload of any other type, and only a state whose
                // id equals the target is applied.
                val anonymousState = event.obj1 as? AnonymousStateModel ?: return
                if (anonymousState.id == session.target) {
                    // set title
                    val circle = circleManager.getCircle(session.target)
                    findViewById<TitleBar>(R.id.title_bar).setTitleText("${circle?.name}·${anonymousState.members.size}人")
                    // close if user is not in members
                    val account = accountManager.currentAccount
                    val phone = account?.phone ?: "error"
                    if (resumed) {
                        if (anonymousState.members.contains(phone).not()) closeAnonymous()
                    } else {
                        // Each new state overwrites the flag, so a later state that lists the user
                        // again cancels a pending close.
                        needCloseAnonymous = anonymousState.members.contains(phone).not()
                    }
                }
            }
        }
    }

    private fun handleAddMessages(newMessages: List<MessageModel>) {
        if (newMessages.isEmpty()) return
        val oldDatas = adapter.getItems()
        // If the batch starts after the current last message it is appended; otherwise, say the
        // last is at 500 and the batch starts at 400, the lists are merged, sorted by sendTime and
        // reset.
        if (oldDatas.isEmpty() || newMessages.first().sendTime > oldDatas.last().sendTime) {
            adapter.addAll(newMessages)
        } else {
            oldDatas.addAll(newMessages)
            if (oldDatas.size > 1) oldDatas.sortBy { it.sendTime }
            adapter.reset(oldDatas)
        }
        // The list scrolls to the end only when some new message has source 0.
        if (newMessages.any { it.source == 0 }) forceRollingToBottom()
    }

    private fun handleDelMessages(delMessages: List<MessageModel>) {
        for (delMessage in delMessages) {
            adapter.remove(delMessage)
        }
    }

    private fun handleUpdateMessage(message: MessageModel) {
        val index = adapter.indexOf(message)
        // An update for a message the adapter does not hold is dropped.
        if (index >= 0) adapter.set(index, message)
    }

    private fun handleBurnMessage(message: MessageModel) {
        adapter.burnMessage(message)
    }

    private fun handleMessageStatusChanged(message: MessageModel) {
        val index = adapter.indexOf(message)
        if (index < 0) return
        // Only the row is rebound here; the stored model object is not replaced.
        adapter.notifyItemChanged(index)
    }

    internal fun forceRollingToBottom() {
        if (adapter.itemCount <= 0) return
        // The large negative offset asks for the last item's top far above the viewport, and
        // LinearLayoutManager stops at the end of content, so even a tall last item shows its
        // bottom.
        layoutMgr.scrollToPositionWithOffset(adapter.itemCount - 1, -10000)
    }
}
