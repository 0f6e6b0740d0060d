/*
 * Shows a circle's managers in a five-column grid, on a screen opened by circle id. The id is read
 * from saved state first, then from the launch intent, and the screen closes if no circle matches
 * it. The creator's avatar and the number of managers allowed are shown, and a tap on a grid item
 * opens GroupManagerEditActivity. The grid is rebuilt whenever an "event_circle_info_changed"
 * event arrives on the EventBus, which the activity joins in onCreate and leaves in onDestroy.
 * Label wording depends on whether the circle isClass.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.isClass
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.chat.group_setting.adapter.GroupManagerMemberAdapter
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TitleBar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

// One manager per ten members, at least one
fun calculateMaxManagerSize(circle: CircleModel): Int {
    // Integer division rounds down: 25 members gives 2, and 7 members gives 0, which is raised to
    // 1.
    return (circle.members.size / 10).coerceAtLeast(1)
}

fun selectCircleManagerName(circle: CircleModel): String {
    return if (circle.isClass()) {
        "副理"
    } else {
        "执事"
    }
}

fun selectCircleName(circle: CircleModel): String {
    return if (circle.isClass()) {
        "主理"
    } else {
        "群主"
    }
}

class GroupManagerActivity : BaseActivity() {

    private var circleId: String = ""
    private var circleModel: CircleModel? = null

    /**
     * These are safe to read only after onCreate has set circleModel and checked it for null.
     * Their first read comes after that check.
     */
    private val circleName: String by lazy { selectCircleName(circleModel!!) }
    private val circleManagerName: String by lazy { selectCircleManagerName(circleModel!!) }

    private lateinit var adapter: GroupManagerMemberAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_manager)

        // The saved value takes precedence over the intent extra. If neither holds an id, the
        // empty string is looked up.
        circleId = savedInstanceState?.getString(EXTRA_CIRCLE_ID) ?: intent.getStringExtra(EXTRA_CIRCLE_ID) ?: ""
        circleModel=circleManager.getCircle(circleId)
        if (circleModel==null){
            finish()
            return
        }

        findViewById<TextView>(R.id.circle_manager).text = "已授权" + circleManagerName

        EventBus.getDefault().register(this)


        findViewById<TitleBar>(R.id.title_bar).apply {
            setTitleText("授权群$circleManagerName")
            setLeftClickListener {
                finish()
            }
        }

        circleManager.getCircle(circleId)?.let { circle ->
            findViewById<AvatarView>(R.id.creator_avatar).bind(circle.creator, findViewById(R.id.creator_name))
            findViewById<TextView>(R.id.tv_manager_num).text =
                "可授权" + calculateMaxManagerSize(circle) + "名"

            // The adapter's callback argument is passed through unchanged, together with circleId.
            adapter = GroupManagerMemberAdapter {
                GroupManagerEditActivity.launch(this, circleId, it)
            }

            findViewById<RecyclerView>(R.id.list).apply {
                layoutManager = GridLayoutManager(this@GroupManagerActivity, 5)
                itemAnimator?.apply {
                    // A zero change duration makes change animations end at once when the list is
                    // reset.
                    changeDuration = 0
                }
                adapter = this@GroupManagerActivity.adapter
            }

            setupManagerList(circle)

        } ?: run {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This keeps the id so that the lookup in onCreate still works after the activity is
        // recreated.
        outState.putString(EXTRA_CIRCLE_ID, circleId)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    // The creator also gets the add and remove entries
    private fun setupManagerList(circle: CircleModel) {
        // The managers are copied, so adding the marker entries leaves circle.managers unchanged.
        val list = ArrayList(circle.managers)
        // With no current account the comparison fails, so no marker entries are added.
        if (circle.creator == accountManager.currentAccount?.phone) {
            list.add("+")
            list.add("-")
        }
        adapter.reset(list)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        if (event.action == "event_circle_info_changed") {
            // This relies on the sender putting a CircleModel in obj1. Any other type throws
            // ClassCastException.
            setupManagerList(event.obj1 as CircleModel)
        }
    }

    companion object {
        private const val EXTRA_CIRCLE_ID = "circleId"
        fun launch(context: Context, circleId: String) {
            context.startActivity(Intent(context, GroupManagerActivity::class.java).apply {
                putExtra(EXTRA_CIRCLE_ID, circleId)
            })
        }
    }
}
