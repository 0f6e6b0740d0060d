/*
 * Shows the list of friend and group join requests and lets the user accept them from the list.
 * onCreate opens the session stored under "<$applyManage$>", fills the list with up to 20 records
 * from the local database, then asks the service for fresh records, and those replace the rows
 * once they arrive. When a scroll stops on the last row, older records are fetched and appended.
 * Accept taps reach replyInvite through the adapter callback, which picks a manager call by invite
 * type and then redraws the row or shows a toast. onDestroy sends a message-change notice for the
 * session and then closes it.
 */
package com.velrito.turnover.ui.chat

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.circle.resolveJoinClass
import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.TitleBar

class ResolveApplyActivity : BaseActivity() {
    private var session: SessionModel? = null
    /**
     * The adapter calls back here with the tapped record and the accept flag, so replyInvite
     * receives its input only through this lambda.
     */
    private val adapter = ResolveApplyAdapter { invite, accept -> replyInvite(invite, accept) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_list)
        findViewById<TitleBar>(R.id.title_bar).run {
            setTitleText("新的朋友")
            setLeftClickListener { finish() }
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).run {
            setOnRefreshListener { loadRefresh() }
        }
        findViewById<RecyclerView>(R.id.list).run {
            layoutManager = LinearLayoutManager(this@ResolveApplyActivity)
            // Changed rows are redrawn without RecyclerView's change animation.
            itemAnimator = null
            adapter = this@ResolveApplyActivity.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // If the layout manager is not linear, the safe cast yields null, which
                        // never equals a count. With an empty adapter, itemCount - 1 is -1, the
                        // same value findLastVisibleItemPosition returns when nothing is visible,
                        // so loadMore still runs.
                        val last = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()
                        if (last == this@ResolveApplyActivity.adapter.itemCount - 1) {
                            loadMore()
                        }
                    }
                }
            })
        }
        // If no session is found, onCreate does not open one and onDestroy does not close one.
        session = sessionManager.getSession("<\$applyManage\$>")
        session?.let(sessionManager::openSession)
        loadEnter()
    }

    override fun onDestroy() {
        super.onDestroy()
        session?.let {
            // This runs only when onCreate found a session, and the change notice goes out before
            // the session is closed.
            messageManager.notifySessionMessageChanged(it.id)
            sessionManager.closeSession(it)
        }
    }

    /**
     * Lets only one older-page request run at a time; the callback clears it whether or not any
     * records came back.
     */
    private var loadingMore = false

    /**
     * 读取数据，首次进入调用
     */
    private fun loadEnter() {
        // The cached rows appear at once, and the service call in loadRefresh can later replace
        // them.
        val list = circleManager.getApplyRecordsFromDB(0, true, 20)
        adapter.addAll(list)
        loadRefresh()
    }

    /**
     * 刷新数据
     */
    private fun loadRefresh() {
        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        refreshLayout.isRefreshing = true
        val last = adapter.getItems().lastOrNull()
        // The createdTime of the current last row is the cursor, or 0 when the list is empty.
        val lastId = last?.createdTime ?: 0L
        circleManager.getApplyRecordsFromService(lastId, true, 20) { ret, result ->
            refreshLayout.isRefreshing = false
            // A null or empty response keeps the rows already shown, but the refresh spinner is
            // cleared either way.
            if (!result.isNullOrEmpty()) {
                adapter.reset(result)
            }
        }
    }

    /**
     * 加载更旧的數據
     */
    private fun loadMore() {
        if (loadingMore) {
            return
        }
        loadingMore = true
        val last = adapter.getItems().lastOrNull()
        // This uses the same cursor as loadRefresh, but the new records are appended after the
        // existing rows instead of replacing them.
        val lastId = last?.createdTime ?: 0L
        circleManager.getApplyRecordsFromService(lastId, false, 20) { ret, result ->
            loadingMore = false
            if (!result.isNullOrEmpty()) {
                adapter.addAll(result)
            }
        }
    }

    /**
     * 回應好友或加群請求，同意为 2，拒绝为 1
     */
    private fun replyInvite(invite: InviteRecordModel, accept: Boolean) {
        // Each branch below calls dismissLoading in its callback, after handleReply.
        showLoading()
        when (invite.type) {
            0 -> {
                // Friend requests pass the Boolean straight through, while the two group branches
                // below turn it into the codes 2 and 1.
                friendManager.replyInvite(invite, accept) { ret, result ->
                    handleReply(ret, invite, result)
                    dismissLoading()
                }
            }
            1 -> {
                val inviteType = if (accept) 2 else 1
                circleManager.resolveJoinCircle(invite, inviteType) { ret, result ->
                    handleReply(ret, invite, result)
                    dismissLoading()
                }
            }
            2 -> {
                val inviteType = if (accept) 2 else 1
                circleManager.resolveJoinClass(invite, inviteType) { ret, result ->
                    handleReply(ret, invite, result)
                    dismissLoading()
                }
            }
        }
    }

    private fun handleReply(ret: Boolean, invite: InviteRecordModel, result: String?) {
        if (ret) {
            // The row holding this invite is rebound, so bind reads the record's status again.
            val index = adapter.getItems().indexOf(invite)
            adapter.notifyItemChanged(index)
        } else {
            // Falls back to a default failure text when the manager gives no message.
            toast(result ?: "操作失败")
        }
    }
}
