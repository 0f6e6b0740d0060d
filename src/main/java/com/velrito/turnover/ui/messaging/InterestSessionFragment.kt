/*
 * Shows the interest session list with swipeable rows for pinning and deleting, a title-bar popup
 * menu, and a HoleFragment overlaid in a child container. Session data comes from
 * sessionManager.sorter: the whole list is rebuilt on an "event_session_interest_sort_changed"
 * event, and single rows are redrawn on "session_message_changed". Each time the view is created,
 * checkDestroy clears interest messages older than the latest 6:00 boundary and arms a
 * CountDownTimer that repeats the cleanup just after the next 6:00. EventBus registration and the
 * timer live from onViewCreated until onDestroyView.
 */
package com.velrito.turnover.ui.messaging

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.PopupWindow
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.app.hubert.guide.core.Controller
import com.velrito.thirdparty.umeng.umengAgent
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.checkAuth
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.util.L
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.messaging.hole.ChatLightOffActivity
import com.velrito.turnover.ui.messaging.hole.CreateHoleActivity
import com.velrito.turnover.ui.messaging.hole.HoleFragment
import com.velrito.turnover.ui.messaging.hole.HoleSearchActivity
import com.velrito.turnover.widget.SwipeItemTouchListener
import com.velrito.turnover.widget.guide.guideManager

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.fragment_interest_session.*
import kotlinx.android.synthetic.main.fragment_interest_session.view.*
import kotlinx.android.synthetic.main.popup_layout_interest.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 兴趣消息列表
 */
class InterestSessionFragment: BaseFragment(), View.OnClickListener, SwipeItemTouchListener.OnSwipeListener {

    companion object {
        fun newInstance(): InterestSessionFragment {
            val fragment = InterestSessionFragment()
            return fragment
        }

        const val TAG = "InterestSessionFragment"
    }

    /**
     * Guide anchored to the plaza view; while it is showing, onBackPress consumes the back press.
     */
    private var guideController: Controller? = null
    private lateinit var sessionAdapter: InterestSessionAdapter
    private lateinit var itemTouchListener: SwipeItemTouchListener
    /**
     * Set by checkDestroy and cancelled in onDestroyView, so no cleanup runs after the view is
     * gone.
     */
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is built once per fragment instance and reused across view recreations; its
        // callbacks send pin and delete taps back to this fragment.
        sessionAdapter = InterestSessionAdapter(
            clickTop = this::topSession,
            clickDelete = this::deleteSession
        )

        // Swipe progress reaches onSwipe and canSwipe through this listener; topSession and
        // deleteSession call its reset after acting on a row.
        itemTouchListener = SwipeItemTouchListener(context, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_interest_session, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the unregister in onDestroyView, so events only arrive while the synthetic
        // view references are valid.
        EventBus.getDefault().register(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            title_bar.padding(top = view.context.statusBarHeight)
        }

        title_bar.setRightClickListener(this)

        session_list.apply {
            layoutManager = LinearLayoutManager(context)
            // With no item animator, notifyItemChanged and reset redraw rows without the default
            // change animation.
            itemAnimator = null
            adapter = sessionAdapter
            addOnItemTouchListener(itemTouchListener)
        }

        sessionManager.sorter.prepareInterestSessions()

        // Runs on every new view, so it both cleans stale messages and starts a fresh timer.
        checkDestroy()

        plaza.setOnClickListener {
            showHoleFragment()
        }

        search.setOnClickListener {
            HoleSearchActivity.launch(requireContext())
        }

        guideController = guideManager.showHoleGuide(this, plaza)

    }

    /**
     * Reuses the child found by the "HoleFragment" tag and adds it only if it is not yet added;
     * the tag must match findHoleFragment.
     */
    private fun showHoleFragment() {
        activity?.let { umengAgent.onEvent(it, "tree_squ_num", "页面访问人数") }

        val holeFragment = findHoleFragment()

        val transaction = childFragmentManager.beginTransaction()
        if (!holeFragment.isAdded) {
            transaction.add(R.id.fragment_container, holeFragment, "HoleFragment")
        }
        transaction.show(holeFragment)
                .commit()
    }

    /**
     * Removes rather than hides, so the next showHoleFragment finds nothing by tag and creates a
     * new HoleFragment; commitAllowingStateLoss lets this run after state is saved.
     */
    fun hideHoleFragment(fragment: Fragment) {
        childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    private fun findHoleFragment() = childFragmentManager.findFragmentByTag("HoleFragment") ?: HoleFragment.newInstance()

    /**
     * Returns true when the back press is consumed, either by an open guide or by removing a
     * HoleFragment child, which is matched by type rather than by tag; false leaves handling to
     * the caller.
     */
    fun onBackPress(): Boolean {

        if (guideController?.isShowing == true) {
            return true
        }

        val holeFragment = childFragmentManager.fragments.find {
            it is HoleFragment
        }

        holeFragment?.let {
            hideHoleFragment(it)
            return true
        }

        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        timer?.cancel()
        timer = null
    }

    /**
     * Measured with UNSPECIFIED so it has a size before its first display; both menu items route
     * to onClick.
     */
    private val popupView: View by lazy {
        val popupView = View.inflate(context, R.layout.popup_layout_interest, null)
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        popupView.create_interest.setOnClickListener(this)
        popupView.lights_out.setOnClickListener(this)
        return@lazy popupView
    }

    /**
     * The background drawable together with focusable and outside-touchable settings lets a tap
     * outside dismiss the popup; dismissal rotates the title's right icon back from 135° to 0°.
     */
    private val popupWindow: PopupWindow by lazy {
        return@lazy PopupWindow(popupView, WRAP_CONTENT, WRAP_CONTENT).apply {
            setBackgroundDrawable(ColorDrawable())
            isFocusable = true
            isOutsideTouchable = true
            setOnDismissListener {
                view!!.findViewById<TextView>(R.id.tb_right).animate().rotation(0f).setDuration(300)
            }
        }
    }

    /**
     * tb_right rotates its icon and drops the popup below the title bar aligned to its end;
     * create_interest returns early when checkAuth fails, leaving the popup open.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tb_right -> {
                v.animate().rotation(135f).setDuration(300)
                popupWindow.showAsDropDown(title_bar, 0, 0, Gravity.END)
            }
            R.id.create_interest -> {
                if (!v.context.checkAuth()) return
                context?.let { CreateHoleActivity.launch(it, "tag_create_hole") }
                popupWindow.dismiss()
            }
            R.id.lights_out -> {
                context?.let { ChatLightOffActivity.launch(it) }
                popupWindow.dismiss()
            }
        }
    }

    /**
     * Copies the sorter's list so the adapter holds its own list; the empty view shows only when
     * zero sessions remain.
     */
    private fun reloadSessions() {
        val items = ArrayList(sessionManager.sorter.interestSessions)
        sessionAdapter.reset(items)
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * A topIndex above 0 counts as pinned and is unpinned; 0 or below pins the session, e.g.
     * topIndex 3 unpins and topIndex 0 pins.
     */
    private fun topSession(session: SessionModel) {
        if (sessionManager.sorter.topIndex(session) > 0) {
            sessionManager.sorter.untopSession(session)
        } else {
            sessionManager.sorter.topSession(session)
        }
        itemTouchListener.reset()
    }

    private fun deleteSession(session: SessionModel) {
        sessionManager.deleteSession(session) {

        }
        itemTouchListener.reset()
    }

    /**
     * 聊天消息需要做刷新
     */
    fun checkDestroy() {
        // Passes a copy of the current sessions together with the most recent 6:00 boundary, e.g.
        // at 05:30 yesterday's 06:00 and at 07:00 today's 06:00.
        val deleteList = ArrayList(sessionManager.sorter.interestSessions)
        val time = lastInterestRefreshTime()
        L.d(msg = "开始清理树洞")
        sessionManager.cleanInterestMessages(deleteList, time.time)

        // The target is 06:00:05, five seconds past the boundary, so when the timer fires
        // lastInterestRefreshTime already returns the new day's 06:00. At 23:00 the interval is 7h
        // 0m 5s; at 05:00 it is 1h 0m 5s.
        val interestTime = nextInterestRefreshTime()
        val nowDate = Date().trueTime
        val interval = interestTime.time - nowDate
        // Next time is only moved forward when now is strictly later, so an interval of zero means
        // now is exactly 06:00:05; no timer is started then.
        if (interval <= 0) return
        L.d(msg = "将在${interval.toFloat() / 1000 / 60}分钟后清理树洞")
        // Ticks each minute do nothing; onFinish calls checkDestroy again, which cleans up and
        // schedules the following day's timer.
        timer = object : CountDownTimer(interval, 60 * 1000) {

            override fun onTick(p0: Long) {

            }

            override fun onFinish() {
                checkDestroy()
            }
        }
        timer!!.start()
    }

    /**
     * Returns false before today's 06:00; afterwards returns true when the receiver time is at or
     * before today's 06:00, e.g. at 08:00 a 05:59 time gives true and 07:00 gives false.
     */
    fun Long.needUpdateInterest(): Boolean {
        val nowTime = Date().trueTime
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = nowTime
        calendar.set(Calendar.HOUR_OF_DAY, 6)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        val today6am = calendar.time

        //时间小于今天早上6点 则不进行操作
        if (nowTime <= today6am.time)
            return false

        //聊天最后时间小于等于 最近早上6点 返回需要处理
        return this <= today6am.time
    }

    /**
     * Today's 06:00:00, or the previous day's when now is at or before it.
     */
    private fun lastInterestRefreshTime(): Date {
        val nowTime = Date().trueTime
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = nowTime
        calendar.set(Calendar.HOUR_OF_DAY, 6)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        var lastTime = calendar.time

        //当前时间小于今天的早上6点，需要向前再推移一天
        if (nowTime <= lastTime.time) {
            val lastTimeCalendar = Calendar.getInstance()
            lastTimeCalendar.timeInMillis = lastTime.time
            lastTimeCalendar.add(Calendar.HOUR, -24)
            lastTime = lastTimeCalendar.time
        }

        return lastTime
    }

    /**
     * Today's 06:00:05, or 24 hours later when now is past it.
     */
    private fun nextInterestRefreshTime(): Date {
        val nowTime = Date().trueTime
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = nowTime
        calendar.set(Calendar.HOUR_OF_DAY, 6)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 5)
        calendar.set(Calendar.MILLISECOND, 0)
        var nextTime = calendar.time

        //当前时间大于今天的早上6点，需要向后再推移一天
        if (nowTime > nextTime.time) {
            val nextTimeCalendar = Calendar.getInstance()
            nextTimeCalendar.timeInMillis = nextTime.time
            nextTimeCalendar.add(Calendar.HOUR, 24)
            nextTime = nextTimeCalendar.time
        }

        return nextTime
    }

    /**
     * 处理会话排序和消息变化事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Runs on the main thread; obj1 is cast to String, and every row whose id matches is
        // redrawn.
        when (event.action) {
            "event_session_interest_sort_changed" -> reloadSessions()
            "session_message_changed" -> {
                val sessionId = event.obj1 as String

                for ((index, session) in sessionAdapter.getItems().withIndex()) {
                    if (session.id == sessionId) {
                        sessionAdapter.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * A negative position is ignored, and only a row whose holder is currently bound gets its
     * colour updated for the swipe offset.
     */
    override fun onSwipe(position: Int, offsetX: Float) {
        if (position >= 0) {
            val viewHolder = view!!.session_list.findViewHolderForAdapterPosition(position) as? InterestSessionAdapter.ViewHolder
            viewHolder?.updateColor(position, offsetX)
        }
    }

    /**
     * Every row may be swiped.
     */
    override fun canSwipe(position: Int) = true

}
