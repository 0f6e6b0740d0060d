/*
 * Finishes setting up the group settings screen once circleManager returns the circle. A null
 * circle closes the screen with a toast. Otherwise it wires each clickable row and switch to the
 * activity, creates the member adapter and configures the member grid. Only then does it call
 * setupCircle, which needs the adapter to exist.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.account.isDefaultSchool
import com.velrito.turnover.model.isClass
import com.velrito.turnover.ui.chat.group_setting.adapter.GroupMemberAdapter
import com.velrito.turnover.widget.SlideButton
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton

internal class CircleSetupCallback(
    private val activity: ChatGroupSettingActivity,
    private val circleId: String
) : (CircleModel?) -> Unit {
    override fun invoke(circle: CircleModel?) {
        // A missing circle ends the screen before any listener is attached or any lateinit field
        // is set.
        if (circle == null) {
            activity.toast("群组已不存在")
            activity.finish()
            return
        }
        // Listeners are attached before setupCircle sets the switch states.
        activity.findViewById<TitleBar>(R.id.title_bar).setLeftClickListener(activity)
        activity.findViewById<TextView>(R.id.tb_share).setOnClickListener(activity)
        activity.findViewById<TextView>(R.id.more_member).setOnClickListener(activity)
        activity.findViewById<TextView>(R.id.circle_name).setOnClickListener(activity)
        activity.findViewById<TextView>(R.id.circle_avatar).setOnClickListener(activity)
        activity.findViewById<TextView>(R.id.managers).setOnClickListener(activity)
        activity.findViewById<TextView>(R.id.history).setOnClickListener(activity)
        activity.findViewById<TextView>(R.id.qrcode).setOnClickListener(activity)
        activity.findViewById<TextView>(R.id.clear).setOnClickListener(activity)
        activity.findViewById<TurnoverButton>(R.id.quit).setOnClickListener(activity)
        activity.findViewById<SlideButton>(R.id.apply_switch).setOnCheckedChangeListener(activity)
        activity.findViewById<SlideButton>(R.id.anonymous_switch).setOnCheckedChangeListener(activity)
        activity.findViewById<SlideButton>(R.id.top_switch).setOnCheckedChangeListener(activity)
        activity.findViewById<SlideButton>(R.id.disturb_switch).setOnCheckedChangeListener(activity)
        activity.findViewById<SlideButton>(R.id.shield_switch).setOnCheckedChangeListener(activity)
        // Class groups outside the default school allow member editing
        val editable = circle.isClass() && !circle.student!!.isDefaultSchool()
        // The adapter hands a Boolean to GroupMemberEditLauncher, which opens the member edit
        // screen for this circle id.
        activity.adapter = GroupMemberAdapter(editable, GroupMemberEditLauncher(activity, circleId))
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Five columns, and the layout manager refuses vertical scrolling, with nested scrolling
        // turned off on the list as well.
        list.layoutManager = MemberGridLayoutManager(activity, 5)
        list.isNestedScrollingEnabled = false
        // A zero change duration makes item updates after each redraw appear without the change
        // animation.
        list.itemAnimator?.changeDuration = 0L
        list.adapter = activity.adapter
        // Runs last, because setupCircle fills the adapter created above and sets the switches
        // whose listeners were just attached.
        activity.setupCircle(circle)
    }
}
