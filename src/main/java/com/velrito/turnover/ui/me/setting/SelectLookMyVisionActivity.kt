/*
 * Shows the friends whose ids are in the current account's visible list, lets the user tick any of
 * them, and returns the ticked ids to the caller as an activity result. onCreate builds the list
 * and adapter once. The search bar then swaps the adapter's rows for a filtered view of that list.
 * Ticks are stored in the adapter by friend id, so they carry across searches. Each row tap also
 * updates the Confirm button's enabled state, and Confirm returns the ids with RESULT_OK.
 */
package com.velrito.turnover.ui.me.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton
import com.velrito.turnover.widget.search.TurnoverSearchBar

class SelectLookMyVisionActivity : BaseActivity() {
    /**
     * Full, unfiltered friend list: search results are filtered from it and onSearchStop puts it
     * back.
     */
    private var friendList = ArrayList<FriendModel>()
    private lateinit var mAdapter: MemberAdapter

    companion object {
        /**
         * Extra key under which the selected ids come back in the result Intent.
         */
        const val SELECT_USER_ID_LIST = "SELECT_USER_ID_LIST"
        /**
         * Started for a result, so the caller gets the selection back with this requestCode.
         */
        fun launch(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(
                Intent(activity, SelectLookMyVisionActivity::class.java),
                requestCode
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_look_my_vision)
        initView()
        initListener()
    }

    private fun initView() {
        mAdapter = MemberAdapter()
        findViewById<RecyclerView>(R.id.member_list).run {
            layoutManager = LinearLayoutManager(this@SelectLookMyVisionActivity)
            setAnimation(null)
            adapter = mAdapter
        }
        // With no current account or no visible list, nothing is added and the list shows empty.
        val visible = accountManager.currentAccount?.info?.visible
        visible?.forEach {
            friendList.add(friendManager.getFriend(it))
        }
        mAdapter.addAll(friendList)
    }

    inner class MemberAdapter : BaseAdapter<FriendModel, MemberAdapter.ViewHolder>() {

        /**
         * Keyed by id, not position, so ticks stay correct when search removes or reorders rows.
         */
        val selectMemberIdList = mutableListOf<String>()

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val check: ImageView = itemView.findViewById(R.id.check)
            private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
            private val name: TextView = itemView.findViewById(R.id.name)

            init {
                itemView.setOnClickListener {
                    doWithPosition { position ->
                        val data = getItem(position)
                        // Toggles the id: tapping the same friend twice adds and then removes it,
                        // and notifyItemChanged redraws only that row's check mark.
                        if (selectMemberIdList.contains(data.id)) {
                            selectMemberIdList.remove(data.id)
                        } else {
                            selectMemberIdList.add(data.id)
                        }
                        notifyItemChanged(position)
                    }
                    // Runs on every tap, outside the position block, so Confirm is enabled exactly
                    // while one or more ids are selected.
                    findViewById<TurnoverButton>(R.id.confirm).apply {
                        isEnabled = selectMemberIdList.size > 0
                    }
                }
            }

            fun bind(friend: FriendModel) {
                avatar.bind(friend.id, name)
                // The check mark is read from the id list on every bind, so a recycled row never
                // keeps another friend's state.
                check.isSelected = selectMemberIdList.contains(friend.id)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_select_look_my_vision))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }
        findViewById<TurnoverButton>(R.id.confirm).setOnClickListener {
            val intent = Intent().apply {
                // Copies the ids into an ArrayList, the type putStringArrayListExtra accepts.
                putStringArrayListExtra(SELECT_USER_ID_LIST, ArrayList(mAdapter.selectMemberIdList))
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        findViewById<TurnoverSearchBar>(R.id.search_bar).apply {
            setOnSearchListener(object : TurnoverSearchBar.OnSearchListener {
                override fun onSearchStart() {
                }
                override fun onSearch(keywords: String) {
                    // Case-sensitive substring match on displayName: "Al" matches "Alice" but not
                    // "alice". Ticks on rows hidden by the filter are kept.
                    mAdapter.reset(friendList.filter { it.displayName.contains(keywords) })
                }
                override fun onSearchStop() {
                    // Restores every friend when search ends.
                    mAdapter.reset(friendList)
                }
            }, true)
        }
    }


}
