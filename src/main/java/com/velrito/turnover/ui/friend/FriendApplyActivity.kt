/*
 * Shows a user's avatar and name and lets the current user send them a friend request. The friend
 * id comes from the launch intent, or after recreation from the saved state, where
 * onSaveInstanceState puts it. The join button looks up the friend through the shared friend
 * manager and sends the invitation. The screen finishes once the invitation succeeds.
 */
package com.velrito.turnover.ui.friend

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton

class FriendApplyActivity : BaseActivity() {

    private var friendId: String? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_FRIEND_ID, friendId)
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_apply)
        // Saved state wins over the intent, so a recreated screen keeps the id it saved. With no
        // id, the join button does nothing and the avatar stays unbound.
        friendId = if (savedInstanceState != null) savedInstanceState.getString(EXTRA_FRIEND_ID)
                else intent.getStringExtra(EXTRA_FRIEND_ID)
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }
        findViewById<TurnoverButton>(R.id.btn_join).setOnClickListener {
            friendId?.run {
                joinFriend(this)
            }
        }
        friendId?.run {
            findViewById<AvatarView>(R.id.avatar).bind(this, findViewById<TextView>(R.id.name))
        }
    }

    private fun joinFriend(friendId: String) {
        // The loading indicator is dismissed in the completion for both outcomes.
        showLoading()
        val friendManager = friendManager
        val friend = friendManager.getFriend(friendId)
        friendManager.inviteFriend(friend, "", null, completion = { success, error ->
            dismissLoading()
            if (success) {
                toast("好友请求已发送")
                finish()
            } else {
                // Falls back to a fixed message when the error is null.
                toast(error?.description() ?: "好友请求发送失败")
            }
        })
    }

    companion object {
        private const val EXTRA_FRIEND_ID = "extra_friend_id"

        fun launch(context: Context, friendId: String) {
            val intent = Intent(context, FriendApplyActivity::class.java)
            intent.putExtra(EXTRA_FRIEND_ID, friendId)
            context.startActivity(intent)
        }
    }
}
