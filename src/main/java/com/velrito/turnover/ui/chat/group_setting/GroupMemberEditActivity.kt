/*
 * Lets the user pick several people and either add them to a circle or remove them from it,
 * depending on a boolean passed to launch. onCreate builds the candidate list once from
 * circleManager and friendManager and hands it to MemberEditAdapter. It also keeps that full list
 * in members so each search can filter it afresh. Tapping a row toggles its id in the adapter's
 * selectedMembers and fires a callback, so the confirm button is enabled only while something is
 * selected. Confirm passes the selection to circleManager.addMembers or deleteMembers, and the
 * screen finishes on success or shows a toast on failure.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.model.isManager
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton
import com.velrito.turnover.widget.search.TurnoverSearchBar

class GroupMemberEditActivity : BaseActivity() {

    companion object {
        private const val EXTRA_CIRCLE_ID = "extra_circle_id"
        private const val EXTRA_ADD_MEMBER = "extra_add_member"
        private const val REQUEST_CODE_INVITE_MEMBER = 10086

        /**
         * Starts the screen with the circle id and mode; onCreate reads both extras back, falling
         * back to an empty id and to delete mode when they are absent.
         */
        fun launch(context: Context, circleId: String, addMember: Boolean) {
            val intent = Intent(context, GroupMemberEditActivity::class.java)
            intent.putExtra(EXTRA_CIRCLE_ID, circleId)
            intent.putExtra(EXTRA_ADD_MEMBER, addMember)
            context.startActivity(intent)
        }

    }

    private lateinit var circleId: String
    private var addMember = false
    /**
     * The full candidate list for this screen. It stays null when the circle is not found, and the
     * search handler then leaves the shown list unchanged.
     */
    private var members: List<String>? = null
    private lateinit var adapter: MemberEditAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_member_edit)
        circleId = intent.getStringExtra(EXTRA_CIRCLE_ID) ?: ""
        addMember = intent.getBooleanExtra(EXTRA_ADD_MEMBER, false)
        findViewById<TitleBar>(R.id.title_bar).setTitleText(if (addMember) "添加成员" else "删除成员")
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }
        findViewById<TurnoverSearchBar>(R.id.search_bar).setOnSearchListener(object : TurnoverSearchBar.OnSearchListener {
            override fun onSearch(keywords: String) {
                // Filters the full list rather than the rows on screen, so each search starts from
                // every candidate. Matching is a case-sensitive substring test on id or display
                // name: keywords "13" keep any id containing 13. An empty keyword keeps
                // everything.
                val results = members?.map { friendManager.getFriend(it) }
                    ?.filter { it.id.contains(keywords) || it.displayName.contains(keywords) }
                    ?.map { it.id }
                // reset replaces the rows and updates the empty-state text in one step.
                if (results != null) adapter.reset(results)
            }

            override fun onSearchStart() {
            }

            override fun onSearchStop() {
            }

        })
        // The callback runs after each tap has already changed the selection, so the button's
        // enabled state tracks whether selectedMembers is empty.
        adapter = MemberEditAdapter { findViewById<TurnoverButton>(R.id.confirm).isEnabled = adapter.selectedMembers.isNotEmpty() }
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this@GroupMemberEditActivity)
        // With no item animator, notifyItemChanged on a tap redraws the row without a change
        // animation.
        findViewById<RecyclerView>(R.id.list).itemAnimator = null
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        val circle = circleManager.getCircle(circleId)
        if (circle != null) {
            // Adding offers friends outside the circle; deleting offers members other than self and managers
            members = if (addMember) {
                friendManager.allFriends
                    .map { it.id }
                    .filter { !circle.members.contains(it) && circle.creator != it }
            } else {
                // The current user is matched against member ids by phone number.
                val currentUserId = accountManager.currentAccount?.phone ?: "error"
                // Removes the current user and every member for whom isManager is true, so neither
                // can be selected for deletion.
                circle.members.filter { it != currentUserId && !circle.isManager(it) }
            }
            adapter.addAll(members!!)
        }
        // Starts disabled because the selection starts empty.
        findViewById<TurnoverButton>(R.id.confirm).isEnabled = false
        findViewById<TurnoverButton>(R.id.confirm).setOnClickListener {
            if (addMember) {
                inviteMember(adapter.selectedMembers, adapter.getSelectedNames())
            } else deleteMember(adapter.selectedMembers)
        }
    }

    /**
     * Looks the circle up again at confirm time. On failure a toast appears only when the callback
     * supplies a message.
     */
    private fun inviteMember(members: ArrayList<String>, names: String) {
        showLoading()
        circleManager.addMembers(members, circleManager.getCircle(circleId)!!) { success, msg ->
            dismissLoading()
            when {
                success -> {
                    finish()
                }
                msg != null -> {
                    toast(msg)
                }
            }
        }
    }

    /**
     * If the circle can no longer be found, nothing happens. On failure a toast is always shown,
     * using a default text when no message is supplied.
     */
    private fun deleteMember(members: List<String>) {
        val circle = circleManager.getCircle(circleId)
        if (circle != null) {

            showLoading()
            circleManager.deleteMembers(members, circle) { success, msg ->
                dismissLoading()
                when {
                    success -> {
                        finish()
                    }
                    else -> {
                        toast(msg ?: "删除成员失败")
                    }
                }
            }
        }
    }

    /**
     * Items are typed Any by the base adapter but hold only member id strings here. Selection is
     * kept by id, not by position, so it survives search resets that change which rows are shown.
     */
    inner class MemberEditAdapter(val checkChanged: () -> Unit) : BaseAdapter<Any, RecyclerView.ViewHolder>() {
        val selectedMembers = arrayListOf<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_circle_member_edit, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).bind(getItem(position) as String)
        }

        override fun reset(collection: Collection<Any>) {
            super.reset(collection)
            toggleDataEmptyLayout()
        }

        /**
         * Shows the empty text after every reset or addAll that leaves no items, for example when
         * a search matches nobody.
         */
        private fun toggleDataEmptyLayout() {
            if (getItems().isEmpty()) {
                findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.empty).visibility = View.GONE
            }
        }

        override fun addAll(collection: Collection<Any>) {
            super.addAll(collection)
            toggleDataEmptyLayout()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val check = itemView.findViewById<View>(R.id.check)
            private val avatar = itemView.findViewById<AvatarView>(R.id.avatar)
            private val name = itemView.findViewById<TextView>(R.id.name)

            init {
                itemView.setOnClickListener {
                    // Ignores taps on a row that has no current adapter position, such as one
                    // being removed.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val item = getItem(adapterPosition) as String
                    if (selectedMembers.contains(item)) {
                        selectedMembers.remove(item)
                    } else selectedMembers.add(item)
                    checkChanged.invoke()

                    // Rebinds only this row so that bind refreshes its check mark from
                    // selectedMembers.
                    notifyItemChanged(adapterPosition)
                }
            }

            fun bind(member: String) {
                avatar.bind(member, name)
                // The check state is taken from selectedMembers, not from the view, so recycled
                // rows show the right mark.
                check.isSelected = selectedMembers.contains(member)
            }
        }

        /**
         * Joins the selected members' display names with "、" and then drops the trailing
         * separator; for selected friends A and B the result is "A、B".
         */
        fun getSelectedNames(): String {
            return StringBuilder().apply {
                for (key in selectedMembers) {
                    append(friendManager.getFriend(key).displayName).append("、")
                }
                deleteCharAt(length - 1)
            }.toString()
        }
    }
}
