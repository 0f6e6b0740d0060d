/*
 * Shows the user ids stored as visible on the current account in a five-column grid, followed by
 * one placeholder entry that appears as a remove button. Tapping an avatar opens that user's world
 * screen. Tapping the remove button opens a selection screen for a result. When that screen
 * returns a non-empty id list, the ids go to updateVisionAuth with false. Only on success are they
 * dropped from the adapter; on failure a toast shows the message or a fallback text.
 */
package com.velrito.turnover.ui.me.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.updateVisionAuth
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TitleBar

/**
 * 可见我的视野的用户列表，支持移除用户
 */
class WhoLookMyVisionActivity : BaseActivity() {

    companion object {
        /**
         * Sentinel entry appended after the real ids. bind recognises it by plain string equality,
         * so a real user id equal to this text would also render as the remove button.
         */
        private const val REMOVE_PLACEHOLDER = "remove_placeholder"
        /**
         * Links the launch in ViewHolder's remove listener to the check in onActivityResult;
         * results with any other code are ignored.
         */
        private const val REQUEST_CODE_SELECT_USER = 100

        fun launch(context: Context) {
            context.startActivity(Intent(context, WhoLookMyVisionActivity::class.java))
        }
    }

    private lateinit var mAdapter: MemberAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_who_look_my_vision)
        initView()
        initListener()
    }

    private fun initView() {
        mAdapter = MemberAdapter()
        findViewById<RecyclerView>(R.id.member_list).run {
            layoutManager = GridLayoutManager(this@WhoLookMyVisionActivity, 5)
            adapter = mAdapter
        }
        // If there is no current account, info or visible list, only the placeholder is added, so
        // the grid shows just the remove button.
        accountManager.currentAccount?.info?.visible?.let {
            mAdapter.addAll(it)
        }
        // Added after the real ids so the remove button takes the last grid cell.
        mAdapter.add(REMOVE_PLACEHOLDER)
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).run {
            setLeftClickListener { finish() }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECT_USER && data != null) {
            // A missing extra or an empty list returns before showLoading, so no request is sent
            // and no loading indicator is left open.
            val delUsers = data.getStringArrayListExtra("SELECT_USER_ID_LIST") ?: return
            if (delUsers.isEmpty()) {
                return
            }
            showLoading()
            // The callback dismisses loading before checking the outcome, so the indicator closes
            // on both success and failure.
            accountManager.updateVisionAuth(false, delUsers) { success, msg ->
                dismissLoading()
                if (success) {
                    // Each id is removed by value. The placeholder is not in the returned list, so
                    // it stays as the last cell.
                    delUsers.forEach {
                        mAdapter.remove(it)
                    }
                } else {
                    toast(msg ?: "操作失败")
                }
            }
        }
    }

    inner class MemberAdapter : BaseAdapter<String, MemberAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
            private val name: TextView = itemView.findViewById(R.id.name)
            private val remove: ImageView = itemView.findViewById(R.id.remove)

            init {
                avatar.setOnClickListener {
                    it.repeatClickLock()
                    // The item is read from the position at click time rather than captured in
                    // bind, because holders are reused for different rows.
                    doWithPosition { i ->
                        OtherWorldActivity.launch(this@WhoLookMyVisionActivity, getItem(i))
                    }
                }
                remove.setOnClickListener {
                    SelectLookMyVisionActivity.launch(this@WhoLookMyVisionActivity,
                            REQUEST_CODE_SELECT_USER)
                }
            }

            fun bind(userId: String) {
                // Both branches set all three visibilities, because a recycled holder may last
                // have shown the other kind of entry.
                if (userId == REMOVE_PLACEHOLDER) {
                    avatar.visibility = View.GONE
                    name.visibility = View.GONE
                    remove.visibility = View.VISIBLE
                } else {
                    avatar.bind(userId, name)
                    avatar.visibility = View.VISIBLE
                    name.visibility = View.VISIBLE
                    remove.visibility = View.GONE
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_who_look_my_vision))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }
    }
}
