/*
 * Tracks an on or off anonymous state for each circle, changed by orders, and posts start and end
 * events on a fixed evening-to-morning schedule. A local open or close call builds an order, sends
 * it over the socket to the circle's other members and applies it at once. Orders from the socket
 * arrive on the event bus, are checked one after another in list order and are applied only if
 * they are valid for the current round. Each applied order rewrites the stored state for its
 * circle, saves it and posts a state-changed event. active() starts the timers, and deinit() stops
 * event delivery and the timers.
 */
package com.velrito.turnover.manager.anonymous

import android.os.CountDownTimer
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.common.util.L
import com.velrito.turnover.database.Database
import com.velrito.turnover.database.delete
import com.velrito.turnover.database.getAnonymousState
import com.velrito.turnover.database.update
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.socketProvider
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.isManager
import com.velrito.turnover.network.websocket.sendAnonymous
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date
import java.util.UUID

/**
 * id is the local user: it is the sender of outgoing orders, it is checked for manager rights and
 * it is removed from recipient lists.
 */
class AnonymousManager(val id: String) {
    companion object {
        const val EVENT_ANONYMOUS_STATE_CHANGED = "event_anonymous_state_changed"
        const val EVENT_ANONYMOUS_START = "event_anonymous_start"
        const val EVENT_ANONYMOUS_END = "event_anonymous_end"
    }

    /**
     * Construction throws if the account database is null, because of the non-null assertion.
     */
    private val db = Database.INSTANCE.account!!
    internal var beginTimer: CountDownTimer? = null
    internal var endTimer: CountDownTimer? = null

    init {
        // From construction on, the instance receives bus events, and it keeps receiving them
        // until deinit() unregisters it.
        EventBus.getDefault().register(this)
    }


    fun deinit() {
        EventBus.getDefault().unregister(this)
        // Timers are cancelled on the main queue, which is the queue where setupTimer creates
        // them.
        DispatchQueue.main.post {
            beginTimer?.cancel()
            endTimer?.cancel()
        }
    }

    fun active() {

        setupTimer()
    }

    /**
     * POSTING delivers the event on whatever thread posted it, so order handling starts on that
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        if (event.action == "WSPackageIntent/ANONYMOUS") {
            // Payloads that are not a List are ignored, and the element type is not checked at
            // runtime.
            val orders = event.obj1 as? List<AnonymousOrder> ?: return
            // 有序处理
            handleInOrder(orders, 0)
        }
    }

    /**
     * This recurses by index. For OPEN and CLOSE, the next order runs only inside the circle
     * lookup callback, so a later order never overtakes an earlier one even if the lookup is
     * asynchronous.
     */
    private fun handleInOrder(orders: List<AnonymousOrder>, index: Int) {
        if (index >= orders.size) {
            return
        }
        val order = orders[index]
        // OPEN and CLOSE are accepted only from a manager of the target circle. If the circle is
        // unknown, the order is dropped and processing continues.
        if (order.type == AnonymousOrder.OrderType.OPEN || order.type == AnonymousOrder.OrderType.CLOSE) {
            circleManager.getCircle(order.targetId, true) { circle: CircleModel? ->
                if (circle != null && circle.isManager(order.sender)) {
                    handle(order)
                }
                handleInOrder(orders, index + 1)
            }
            return
        }
        // Every other type, including JOIN and LEAVE, is handled only when members is null, empty
        // or names only the sender, so a user can add or remove only themselves. For example,
        // sender A with [A] passes, and with [A, B] the order is dropped.
        if (order.members?.any { it != order.sender } != true) {
            handle(order)
        }
        handleInOrder(orders, index + 1)
    }

    private fun handle(order: AnonymousOrder) {
        // The round of the order's time must contain now. At 23:00, an order stamped 19:00 that
        // evening passes, and one stamped 05:00 that morning does not.
        if (!order.createdTime.isSameRound(Date().trueTime)) {
            return  // 只接收本轮内的
        }
        updateState(order)
    }

    // MARK: - Start & Setup

    fun canAnonymous(circle: CircleModel): Boolean {
        // A non-zero anonymous value on the circle returns false whatever the time.
        if (circle.anonymous != 0) {
            return false
        }
        return Date().trueTime.isSameRound(Date().trueTime)
    }

    /**
     * The public entry points resolve the session's target circle first; if it cannot be found,
     * nothing is sent or stored.
     */
    fun openAnonymous(session: SessionModel, justJoin: Boolean = false) {
        circleManager.getCircle(session.target, true) { circle: CircleModel? ->
            if (circle != null) {
                openAnonymous(circle, justJoin)
            }
        }
    }

    fun closeAnonymous(session: SessionModel, justLeave: Boolean = false) {
        circleManager.getCircle(session.target, true) { circle: CircleModel? ->
            if (circle != null) {
                closeAnonymous(circle, justLeave)
            }
        }
    }

    private fun openAnonymous(circle: CircleModel, justJoin: Boolean) {
        // The recipients are the members plus the creator; the local user is removed from this
        // list before sending.
        val members = ArrayList<String>(circle.members)
        members.add(circle.creator)

        val order = AnonymousOrder().apply {
            id = UUID.randomUUID().toString()
            createdTime = Date().trueTime
            sender = this@AnonymousManager.id
            targetId = circle.id
            // A manager without justJoin sends OPEN carrying the full member list. Anyone else
            // sends JOIN naming only themselves.
            if (circle.isManager(this@AnonymousManager.id) && !justJoin) {
                type = AnonymousOrder.OrderType.OPEN
                this.members = ArrayList(members)
            } else {
                type = AnonymousOrder.OrderType.JOIN
                this.members = listOf(this@AnonymousManager.id)
            }
        }
        members.removeAll { it -> it == this@AnonymousManager.id }
        // The send result is ignored, and the state is applied locally without the round check
        // that incoming orders go through.
        socketProvider.sendAnonymous(order, members) { _, _ -> }
        updateState(order)
    }

    private fun closeAnonymous(circle: CircleModel, justLeave: Boolean) {
        val members = ArrayList<String>(circle.members)
        members.add(circle.creator)

        val order = AnonymousOrder().apply {
            id = UUID.randomUUID().toString()
            createdTime = Date().trueTime
            sender = this@AnonymousManager.id
            targetId = circle.id
            // A manager without justLeave sends CLOSE for everyone; otherwise LEAVE removes only
            // the local user.
            if (circle.isManager(this@AnonymousManager.id) && !justLeave) {
                type = AnonymousOrder.OrderType.CLOSE
                this.members = ArrayList(members)
            } else {
                type = AnonymousOrder.OrderType.LEAVE
                this.members = listOf(this@AnonymousManager.id)
            }
        }
        members.removeAll { it -> it == this@AnonymousManager.id }
        socketProvider.sendAnonymous(order, members) { _, _ -> }
        updateState(order)
    }

    // MARK: - State

    fun getState(id: String): AnonymousStateModel {
        // A stored state is reused only if it was created in the current round, and a stale one is
        // deleted. The fresh default returned below is not saved until updateState calls
        // db.update.
        val state = db.getAnonymousState(id)
        if (state != null) {
            if (state.createdTime.isSameRound(Date().trueTime)) {
                return state
            }
            db.delete(state)
        }

        return AnonymousStateModel().apply {
            this.id = id
            this.createdTime = Date().trueTime
        }
    }

    private fun updateState(order: AnonymousOrder) {
        val state = getState(order.targetId)
        state.id = order.targetId
        // Taking the order's time keeps this state valid for the round that order belongs to when
        // getState reads it later.
        state.createdTime = order.createdTime
        // OPEN sets state to 1 and takes the order's members, keeping the current list if the
        // order has none. CLOSE sets 0 and clears the members. JOIN adds each absent member once,
        // and LEAVE removes every copy.
        when (order.type) {
            AnonymousOrder.OrderType.OPEN -> {
                state.state = 1
                state.members = order.members?.let { ArrayList(it) } ?: ArrayList(state.members)
            }
            AnonymousOrder.OrderType.CLOSE -> {
                state.state = 0
                state.members = ArrayList()
            }
            AnonymousOrder.OrderType.JOIN -> {
                order.members?.forEach { m ->
                    if (!state.members.contains(m)) {
                        state.members.add(m)
                    }
                }
            }
            AnonymousOrder.OrderType.LEAVE -> {
                order.members?.forEach { m ->
                    state.members.removeAll { it == m }
                }
            }
        }
        db.update(state)
        // Listeners receive the same state object that was just saved.
        EventBus.getDefault().post(Event(EVENT_ANONYMOUS_STATE_CHANGED, state))
    }

    // MARK: - Timers

    private fun setupTimer() {
        val now = Date().trueTime
        val (begin, end) = now.thisRound()

        // 开始
        val beginTimeSec = begin - now
        // The begin timer is set only while the round is ahead. At 10:00 the round is 18:00 to
        // 06:00, so begin is 8 h away (28,800,000 ms) and end 20 h away. At 03:00 only a 3 h end
        // timer is set.
        if (beginTimeSec > 0) {
            L.d(msg = "将在${beginTimeSec.toFloat() / 1000 / 60}分钟后开启焱灯模式")
            // The old timer is cancelled on the calling thread, before its replacement is created
            // on the main queue.
            beginTimer?.cancel()
            DispatchQueue.main.post {
                // The 60000 ms tick interval does nothing because onTick is empty; only onFinish
                // acts.
                beginTimer = object : CountDownTimer(beginTimeSec, 60000) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() { timeToBegin() }
                }
                beginTimer?.start()
            }
        }

        // 结束
        val endTimeSec = end - now
        // A delay of zero or less schedules nothing. For example, at exactly 06:00 the round ends
        // at that instant, so the delay is zero.
        if (endTimeSec > 0) {
            L.d(msg = "将在${endTimeSec.toFloat() / 1000 / 60}分钟后关闭焱灯模式")
            endTimer?.cancel()
            DispatchQueue.main.post {
                endTimer = object : CountDownTimer(endTimeSec, 60000) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() { timeToEnd() }
                }
                endTimer?.start()
            }
        }
    }

    /**
     * Each firing posts its event and reschedules for the round that now applies; after 18:00 only
     * the end timer is set, 12 h ahead.
     */
    private fun timeToBegin() {
        EventBus.getDefault().post(Event(EVENT_ANONYMOUS_START, true))
        L.d(msg = "开启焱灯模式")
        setupTimer()
    }

    private fun timeToEnd() {
        EventBus.getDefault().post(Event(EVENT_ANONYMOUS_END, false))
        L.d(msg = "关闭焱灯模式")
        setupTimer()
    }



}
