/*
 * Builds a screen for creating a group chat: it lists friends sorted by the first letter of their
 * display name, lets the user toggle members, and passes the entered name and member ids to
 * ChatModifyGroupIconActivity. The adapter owns the selection list and reports each toggle back so
 * the activity can update btn_start. A letter index bar, built from the same sorted list, scrolls
 * the RecyclerView to the first friend under a letter. When the launched screen returns RESULT_OK
 * for request code 666, this screen finishes too.
 */
package com.velrito.turnover.ui.chat

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.firstLetter
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.chat.group_setting.ChatModifyGroupIconActivity
import com.velrito.turnover.widget.AvatarView
import kotlinx.android.synthetic.main.activity_chat_group.*

class ChatGroupActivity : BaseActivity() {

    // Runs after every toggle, so the start button is enabled exactly while at least one friend is
    // selected.
    val adapter = ChatGroupAdapter { selectedFriends ->
        btn_start.isEnabled = selectedFriends.isNotEmpty()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_group)

        title_bar.setLeftClickListener { finish() }
        // On API 23 and above the layout is drawn under the status bar, so the title bar is pushed
        // down by that bar's height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(true)
            title_bar.padding(top = statusBarHeight)
        }

        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerview.layoutManager = manager
        // Without an item animator, the notifyItemChanged call made on each toggle redraws the
        // row's check mark with no change animation.
        recyclerview.itemAnimator = null
        recyclerview.adapter = adapter

        // With no signed-in account the literal "error" stands in for the phone; the id filter
        // below uses the same fallback.
        val currentPhone = accountManager.currentAccount?.phone ?: "error"
        val currentFriend = friendManager.getFriend(currentPhone)
        // The current user starts out selected, so the button is enabled as soon as the screen
        // opens.
        adapter.selectedFriends.add(currentFriend)

        val friends = ArrayList(friendManager.allFriends)
        // Any entry for the current user is dropped and the friend from getFriend is added back,
        // leaving that user in the list exactly once.
        friends.removeAll { it.id == currentPhone }
        friends.add(currentFriend)
        if (friends.isEmpty()) {
            empty.visibility = View.VISIBLE
        }

        if (friends.size > 1) {
            // Only the first letter is compared, and sortBy is stable, so friends that share a
            // letter keep their existing relative order.
            friends.sortBy { friend -> friend.displayName.firstLetter() }
        }
        adapter.addAll(friends)

        // Collects each distinct first letter in list order; because the list is sorted, names
        // starting A, A, C give the index [A, C].
        val letters = ArrayList<Char>()
        friends.forEach {
            val letter = it.displayName.firstLetter()
            if (!letters.contains(letter)) letters.add(letter)
        }
        slide.visibility = View.VISIBLE
        slide.setLetters(letters)
        slide.setSliding { l ->
            // Scroll to the first friend whose name starts with the letter, or to the top
            val position = (0 until adapter.itemCount)
                    .firstOrNull { l == adapter.getItem(it)!!.displayName.firstLetter() } ?: 0
            // Offset 0 places the matched row at the top of the viewport.
            manager.scrollToPositionWithOffset(position, 0)
        }

        btn_start.isEnabled = adapter.selectedFriends.isNotEmpty()
        btn_start.setOnClickListener {
            val trim = field.text?.trim()?.toString()
            if (trim.isNullOrEmpty()) {
                toast("请输入群组名称")
                return@setOnClickListener
            }
            val selectedFriends = adapter.selectedFriends
            if (selectedFriends.isEmpty()) {
                toast("请选择成员")
                return@setOnClickListener
            }

            // Only distinct ids other than the current user's are sent, so the current user stays
            // checked in the list but is never passed as a member.
            val ids: ArrayList<String> = ArrayList()
            selectedFriends.forEach {
                if (!ids.contains(it.id) && it.id != (accountManager.currentAccount?.phone ?: "error")) {
                    ids.add(it.id)
                }
            }
            ChatModifyGroupIconActivity.launch(this@ChatGroupActivity, "tag_create_group", trim, ids, 666)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Closes only when the group screen reports success for the same request code; cancelling
        // there keeps this screen and its selection.
        if (666 == requestCode && resultCode == Activity.RESULT_OK) finish()
    }

    class ChatGroupAdapter(val selectChanged: (List<FriendModel>) -> Unit) :
            BaseAdapter<FriendModel, ChatGroupAdapter.ViewHolder>() {
        /**
         * Membership is tested with contains, so it depends on how FriendModel defines equality.
         */
        val selectedFriends = ArrayList<FriendModel>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ViewHolder(parent.inflate(R.layout.adapter_chat_group))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position)!!)
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val check = view.findViewById<ImageView>(R.id.check)
            private val avatar = view.findViewById<AvatarView>(R.id.avatar)
            private val name = view.findViewById<TextView>(R.id.name)
            private val school = view.findViewById<TextView>(R.id.group)

            init {
                view.setOnClickListener {
                    // A click toggles the row's friend in or out of the selection, reports the new
                    // list, and rebinds only that row.
                    doWithPosition { p -> getItem(p)?.also { if (selectedFriends.contains(it)) selectedFriends.remove(it) else selectedFriends.add(it); selectChanged(selectedFriends);notifyItemChanged(p) } }

                }
            }

            fun bind(friend: FriendModel) {

                avatar.bind(friend.id, name)
                // Shows the school of the first student entry, or nothing when there are no
                // students.
                school.text = friend.info.students?.firstOrNull()?.schoolName
                // The check state is recomputed from the selection on every bind, so recycled
                // views never carry a stale check.
                check.isSelected = selectedFriends.contains(friend)
            }
        }
    }
}
