/*
 * Screen for choosing members of a circle to make managers or to remove as managers, in a mode set
 * by a boolean extra. The launch helper passes a circle id and that flag. onCreate loads the
 * circle and sets up the title, search bar and list. setData and the search filter both fill the
 * adapter from the same pool: non-managers in add mode, current managers in delete mode. Confirm
 * sends the selected ids to circleManager, then shows a toast and closes the screen once the call
 * succeeds.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.chat.group_setting.adapter.GroupManagerEditAdapter
import com.velrito.turnover.widget.search.TurnoverSearchBar
import kotlinx.android.synthetic.main.activity_group_manager_edit.*

class GroupManagerEditActivity : BaseActivity() {

    private lateinit var circleId: String

    // True means add mode, false means delete mode; it decides the list's pool, the title prefix
    // and which request confirm sends.
    private var addManager: Boolean = false

    private lateinit var adapter: GroupManagerEditAdapter

    private var circleModel: CircleModel? = null

    // The manager limit, worked out once in onCreate, that addManager checks against.
    private var maxSize = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_manager_edit)

        circleId = intent.getStringExtra(EXTRA_CIRCLE_ID)
        addManager = intent.getBooleanExtra(EXTRA_ADD_MANAGER, false)

        // Without the circle nothing below can be set up, so the screen closes at once.
        val circle = circleManager.getCircle(circleId) ?: run {
            finish()
            return
        }
        maxSize = calculateMaxManagerSize(circle)
        circleModel = circle
        val name = selectCircleManagerName(circle)
        // The word added before the manager name follows the mode.
        title_bar.setTitleText(if (addManager) "添加$name" else "删除$name")
        title_bar.setLeftClickListener {
            finish()
        }
        search_bar.setOnSearchListener(object : TurnoverSearchBar.OnSearchListener {
            override fun onSearchStart() {

            }

            // Each search re-reads the circle from circleManager, so it filters the circle's
            // current members rather than the list already on screen.
            override fun onSearch(keywords: String) {
                if (addManager) {
                    circleManager.getCircle(circleId)?.let { circle ->
                        filter(
                            circle.members.filter { id -> !circle.managers.contains(id) },
                            keywords
                        )
                    }
                } else {
                    circleManager.getCircle(circleId)?.let { circle ->
                        filter(
                            circle.members.filter { id -> circle.managers.contains(id) },
                            keywords
                        )
                    }
                }
                toggleDataEmptyLayout()
            }

            override fun onSearchStop() {

            }

        })

        adapter = GroupManagerEditAdapter {
            // Confirm is enabled only while at least one member is selected; it starts disabled
            // below.
            confirm.isEnabled = adapter.selectedMembers.isNotEmpty()
        }
        list.layoutManager = LinearLayoutManager(this)
        // A zero change duration makes items redraw at once when their selection changes, without
        // a change animation.
        list.itemAnimator?.changeDuration = 0
        list.adapter = adapter

        setData()

        confirm.isEnabled = false
        confirm.setOnClickListener {
            if (addManager) {
                addManager()
            } else {
                deleteManager()
            }
        }
    }

    // Rebuilds the full pool with no keyword; the search bar and onBackPressed also use it to undo
    // a search.
    private fun setData() {
        if (addManager) {
            circleManager.getCircle(circleId)?.let { circle ->
                adapter.reset(circle.members.filter { id ->
                    !circle.managers.contains(id)
                })
            }
        } else {
            circleManager.getCircle(circleId)?.let { circle ->
                adapter.reset(circle.members.filter { id ->
                    circle.managers.contains(id)
                })
            }
        }
        toggleDataEmptyLayout()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_CIRCLE_ID, circleId)
        outState.putBoolean(EXTRA_ADD_MANAGER, addManager)
    }

    private fun addManager() {
        if (circleModel != null) {
            val selectMemberIds = adapter.selectedMembers
            // The limit counts current managers plus new picks. For example, with 3 managers, 2
            // picks and a limit of 4, 5 > 4 shows the limit toast and stops; with a limit of 5 the
            // request goes ahead.
            if (circleModel!!.managers.size + selectMemberIds.size > maxSize) {
                toast("最多授权${maxSize}名")
                return
            }
            // The count check uses circleModel, cached in onCreate, but the request sends the
            // circle as read again now.
            circleManager.getCircle(circleId)?.let { circle ->
                showLoading()
                circleManager.addManagers(
                    selectMemberIds,
                    circle
                ) { succeed, errMsg ->
                    dismissLoading()
                    if (succeed) {
                        toast("添加管理员成功")
                        finish()
                    } else {
                        toast(errMsg ?: "添加管理员失败")
                    }
                }
            }
        }
    }

    private fun deleteManager() {
        circleManager.getCircle(circleId)?.let { circle ->
            showLoading()
            circleManager.deleteManagers(
                adapter.selectedMembers,
                circle
            ) { succeed, errMsg ->
                dismissLoading()
                if (succeed) {
                    toast("删除管理员成功")
                    finish()
                } else {
                    toast(errMsg ?: "删除管理员失败")
                }
            }
        }
    }

    // Matching is a case-sensitive substring test on the member id or display name, so an empty
    // keyword keeps everyone.
    private fun filter(members: List<String>, keywords: String) {
        val filteredMembers =
            members.map { friendManager.getFriend(it) }.filter { member ->
                member.id.contains(
                    keywords
                ) || member.displayName.contains(keywords)
            }
        // searchText is set before the reset, so the adapter already holds the new keyword when
        // the new list is drawn.
        adapter.searchText = keywords
        adapter.reset(filteredMembers.map { it.id })
    }

    override fun onBackPressed() {
        // While a search is active, the first back press only clears it, restores the full list
        // and closes the search bar; the next back press leaves the screen.
        if (adapter.searchText.isNotEmpty()) {
            adapter.searchText = ""
            setData()
            search_bar.quit()
        } else {
            super.onBackPressed()
        }
    }

    private fun toggleDataEmptyLayout() {
        // The empty view shows whenever the adapter holds no items, whether from an empty pool or
        // a search with no match.
        if (adapter.getItems().isEmpty()) {
            empty.visibility = View.VISIBLE
        } else {
            empty.visibility = View.GONE
        }
    }

    companion object {
        private const val EXTRA_CIRCLE_ID = "extra_circle_id"
        private const val EXTRA_ADD_MANAGER = "extra_add_manager"

        fun launch(context: Context, circleId: String, addManager: Boolean) {
            val intent = Intent(context, GroupManagerEditActivity::class.java)
            intent.putExtra(EXTRA_CIRCLE_ID, circleId)
            intent.putExtra(EXTRA_ADD_MANAGER, addManager)
            context.startActivity(intent)
        }
    }
}
