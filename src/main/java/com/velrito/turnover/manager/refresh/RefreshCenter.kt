/*
 * Keeps a queue of refresh notices that arrive over the websocket, saved in the account database,
 * and asks the matching manager to reload each item from the server; it also builds and sends
 * outgoing notices. An incoming event goes through add, which drops duplicates and persists the
 * new ones, then through executeRefreshQueue and execute, which picks the work by type code. Each
 * result ends in remove(refresh, result), which frees the id and deletes the notice unless the
 * server could not be reached. The queue and the set of running ids are shared and guarded by one
 * lock, and deinit must be called to leave the event bus.
 */
package com.velrito.turnover.manager.refresh

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.database.Database
import com.velrito.turnover.database.delete
import com.velrito.turnover.database.getAllRefresh
import com.velrito.turnover.database.insert
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.socketProvider
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.account.momentManager
import com.velrito.turnover.manager.account.visionManager
import com.velrito.turnover.manager.account.updateMyInfo
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.websocket.sendRefreshNotice
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.UUID

class RefreshCenter(
    private val id: String
) {

    /**
     * Throws on construction if no account database is open.
     */
    private val db = Database.INSTANCE.account!!

    /**
     * Loaded from the database on first use, so notices saved before a restart run again when the
     * next notice arrives.
     */
    private val refreshQueue by lazy { db.getAllRefresh().toMutableList() }

    /**
     * Guards both refreshQueue and running.
     */
    private val locker = Any()

    // Ids of queued refreshes whose request has been started and has not yet reported a result
    private val running = mutableSetOf<String>()

    init {
        // The bus keeps a reference to this object until deinit unregisters it.
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * POSTING runs the handler on whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "WSPackageIntent/REFRESH_HORN" -> {
                (event.obj1 as? List<RefreshModel>)?.let {
                    add(it)
                    // Runs the whole queue, not only the new notices, so items kept after an
                    // unreachable server are retried here.
                    executeRefreshQueue()
                }
            }
        }
    }

    private fun add(refreshes: List<RefreshModel>) = synchronized(locker) {
        val list = ArrayList(refreshes)
        // Drops incoming notices whose id is already queued: with "a" queued and ["a","b"]
        // incoming, only "b" is queued and saved. Repeats within the incoming list itself are
        // kept.
        refreshQueue.forEach { oldRefresh -> list.removeAll { it.id == oldRefresh.id } }
        refreshQueue.addAll(list)
        db.insert(list)
    }

    private fun remove(refresh: RefreshModel) = synchronized(locker) {
        refreshQueue.removeAll { it.id == refresh.id }
        db.delete(refresh)
    }

    /**
     * running.add returns false for an id already in flight, so one id never has two requests open
     * at once.
     */
    private fun executeRefreshQueue() = synchronized(locker) {
        // Iterate over a snapshot: executing a refresh may remove it from the queue
        refreshQueue.toList().forEach { if (running.add(it.id)) execute(it) }
    }

    /**
     * Type 1 means update and 2 means delete. Any other action leaves type as RefreshModel set it.
     * Receivers are the members plus the creator minus this user: with members [me, b] and creator
     * c, the list is [b, c].
     */
    fun sendRefresh(circle: CircleModel, action: RefreshAction) {
        val refresh = RefreshModel()
        refresh.id = circle.id
        refresh.sender = id
        if (action == RefreshAction.UPDATE)
            refresh.type = 1
        else if (action == RefreshAction.DELETE) {
            refresh.type = 2
        }
        val receivers = ArrayList(circle.members)
        receivers += circle.creator
        receivers.removeAll { it == id }
        socketProvider.sendRefreshNotice(refresh, receivers) { _, _ -> }
    }

    fun sendRefresh(interest: InterestModel, action: RefreshAction) {
        val refresh = RefreshModel()
        refresh.id = interest.id
        refresh.sender = id
        if (action == RefreshAction.UPDATE)
            refresh.type = 3
        else if (action == RefreshAction.DELETE) {
            refresh.type = 4
        }
        val receivers = ArrayList(interest.members)
        receivers += interest.creator
        receivers.removeAll { it == id }
        socketProvider.sendRefreshNotice(refresh, receivers) { _, _ -> }
    }

    /**
     * Moment codes are 7 for insert, 5 for update and 6 for delete, and only the moment's user is
     * told.
     */
    fun sendRefreshForMoment(moment: MomentModel, action: RefreshAction) {
        val refresh = RefreshModel()
        refresh.id = moment.remoteId
        refresh.sender = id
        refresh.type = when (action) {
            RefreshAction.INSERT -> 7
            RefreshAction.UPDATE -> 5
            RefreshAction.DELETE -> 6
        }
        socketProvider.sendRefreshNotice(refresh, listOf(moment.user)) { _, _ -> }
    }

    /**
     * Vision codes are 10 for insert, 8 for update and 9 for delete.
     */
    fun sendRefreshForVision(vision: VisionModel, action: RefreshAction) {
        val refresh = RefreshModel()
        refresh.id = vision.remoteId
        refresh.sender = id
        refresh.type = when (action) {
            RefreshAction.INSERT -> 10
            RefreshAction.UPDATE -> 8
            RefreshAction.DELETE -> 9
        }
        socketProvider.sendRefreshNotice(refresh, listOf(vision.user)) { resultCode, msg ->

        }
    }

    /**
     * Type 11 revokes and 12 grants manager rights, matching the toasts in execute. UPDATE leaves
     * the default type.
     */
    fun sendRefresh(managers: List<String>, circleId: String, action: RefreshAction) {
        val refresh = RefreshModel()
        refresh.id = circleId
        refresh.sender = id

        if (action == RefreshAction.DELETE)
            refresh.type = 11
        else if (action == RefreshAction.INSERT)
            refresh.type = 12

        socketProvider.sendRefreshNotice(refresh, managers) { _, _ -> }
    }

    /**
     * The parameter id shadows the property, so the sender must be this.id. The notice goes to
     * every friend.
     */
    fun sendRefreshForUser(id: String, action: RefreshAction) {
        val refresh = RefreshModel()
        refresh.id = id
        refresh.sender = this.id
        refresh.type = 13
        val receivers = friendManager.allFriends.map { it.id }

        socketProvider.sendRefreshNotice(refresh, receivers) { _, _ -> }
    }

    fun sendRefresh(friends: List<String>) {
        val refresh = RefreshModel()
        // A random id means add never treats this notice as a duplicate of an earlier one.
        refresh.id = UUID.randomUUID().toString()
        refresh.sender = id
        refresh.type = 14

        socketProvider.sendRefreshNotice(refresh, friends) { _, _ -> }
    }

    fun sendRefreshUpdateAccount(id: String) {
        val refresh = RefreshModel()
        refresh.id = UUID.randomUUID().toString()
        refresh.sender = this.id
        refresh.type = 15

        socketProvider.sendRefreshNotice(refresh, listOf(id)) { _, _ -> }
    }

    /**
     * Most types drop the notice in the manager's callback with its result code. Types 6 and 9
     * only delete local data, so they succeed at once.
     */
    private fun execute(refresh: RefreshModel) {
        when (refresh.type) {
            // Type 0 needs no work and is removed as successful.
            0 -> remove(refresh, ApiResult.SUCCESSFUL)
            1, 2 -> circleManager.updateCircleFromService(refresh.id) { resultCode, _, _ ->
                remove(refresh, resultCode)
            }
            3, 4 -> interestManager.updateInterestFromService(refresh.id) { resultCode, _, _ ->
                remove(refresh, resultCode)
            }
            5 -> momentManager.refreshMoment(refresh.id) { resultCode -> remove(refresh, resultCode) }
            6 -> {
                momentManager.deleteLocalMomentByRemoteId(refresh.id)
                remove(refresh, ApiResult.SUCCESSFUL)
            }
            7 -> momentManager.appendMoment(refresh.id) { resultCode -> remove(refresh, resultCode) }
            8 -> visionManager.refreshVision(refresh.id) { resultCode -> remove(refresh, resultCode) }
            9 -> {
                visionManager.deleteLocalVisionByRemoteId(refresh.id)
                remove(refresh, ApiResult.SUCCESSFUL)
            }
            10 -> visionManager.appendVision(refresh.id) { resultCode -> remove(refresh, resultCode) }
            11 -> {
                // Removed before the reload, so it is never retried. The update callback is
                // ignored, and the toast reads the circle as cached locally.
                remove(refresh, ApiResult.SUCCESSFUL)
                circleManager.updateCircleFromService(refresh.id) { _, _, _ -> }
                circleManager.getCircle(refresh.id)?.let {
                    friendManager.getFriend(it.creator).let { friend ->
                        appContext.toast("${friend.displayName}已取消您\"${it.name}\"群的管理员权限")
                    }
                }
            }
            12 -> {
                remove(refresh, ApiResult.SUCCESSFUL)
                circleManager.updateCircleFromService(refresh.id) { _, _, _ -> }
                circleManager.getCircle(refresh.id)?.let {
                    friendManager.getFriend(it.creator).let { friend ->
                        appContext.toast("${friend.displayName}邀请您成为\"${it.name}\"群管理员哦")
                    }
                }
            }
            // Reloads the single user whose id the notice carries.
            13 -> friendManager.getUserInfo(listOf(refresh.id)) { resultCode, _ ->
                remove(refresh, resultCode) }
            14 -> friendManager.getAllFriendsFromService { resultCode -> remove(refresh, resultCode) }
            15 -> accountManager.updateMyInfo { resultCode -> remove(refresh, resultCode) }
        }
    }

    // Keeps the refresh queued for a later retry when the server could not be reached
    fun remove(refresh: RefreshModel, result: ApiResult) {
        // Freed first so that a notice kept in the queue can start again on the next
        // executeRefreshQueue.
        synchronized(locker) { running.remove(refresh.id) }
        // NOT_REACHED keeps both the queue entry and the database row. Every other result,
        // including other failures, deletes the notice for good.
        if (result != ApiResult.NOT_REACHED) {
            remove(refresh)
        }
    }
}
