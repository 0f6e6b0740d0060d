/*
 * Keeps the signed-in account's list of group circles in memory and in the account database, and
 * forwards circle operations to the HTTP API. Member, manager and settings changes go through
 * ApiHelper, and the named callback objects receive the server's answer. Local state lives in
 * allCircles and allCirclesDic, which are guarded by locker. That state is loaded from the
 * database at construction and changed only through add, update, delete and sync. Each change
 * writes to the database before touching memory. Changes are announced on the default EventBus
 * with the two event names in the companion.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.database.AccountDatabase
import com.velrito.turnover.database.Database
import com.velrito.turnover.database.delete
import com.velrito.turnover.database.getAllCircles
import com.velrito.turnover.database.getInviteRecords
import com.velrito.turnover.database.insertOrReplace
import com.velrito.turnover.database.update
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.conferenceManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.socketProvider
import com.velrito.turnover.manager.chat.MessageFactory
import com.velrito.turnover.manager.chat.SessionFactory
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.model.all
import com.velrito.turnover.model.isClass
import com.velrito.turnover.model.isMyFriend
import com.velrito.turnover.model.syncInfo
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.addCircleMembers as addMembers
import com.velrito.turnover.network.http.addClassMembers as addMembersClass
import com.velrito.turnover.network.http.createCircle
import com.velrito.turnover.network.http.deleteCircleMembers as deleteMembers
import com.velrito.turnover.network.http.deleteClassMembers as deleteMembersClass
import com.velrito.turnover.network.http.getAllCircle
import com.velrito.turnover.network.http.getCircle
import com.velrito.turnover.network.http.getInviteRecords
import com.velrito.turnover.network.http.applyToJoinCircle
import com.velrito.turnover.network.http.deleteCircleMembers as quitCircle
import com.velrito.turnover.network.http.deleteClassMembers as quitCircleClass
import com.velrito.turnover.network.http.resolveJoinCircle
import com.velrito.turnover.network.http.updateCircle
import com.velrito.turnover.network.http.updateCircleAnonymous
import com.velrito.turnover.network.http.updateCircleJoinType
import com.velrito.turnover.network.http.updateCircleManagers
import com.velrito.turnover.network.websocket.sendApply

import org.greenrobot.eventbus.EventBus

/**
 * Holds the circles of the account whose id is given, and that id is used as the acting user in
 * create, quit, delete and apply-record calls.
 */
class CircleManager(val id: String) {

    /**
     * EventBus event names; the info event carries the changed circle object, while the list event
     * carries no payload.
     */
    companion object {

        const val EVENT_CIRCLE_LIST_CHANGED = "event_circle_list_changed"

        const val EVENT_CIRCLE_INFO_CHANGED = "event_circle_info_changed"

    }

    /**
     * Throws at construction if the account database is not open, so this manager must be created
     * only after the account database exists.
     */
    val db: AccountDatabase = Database.INSTANCE.account!!

    /**
     * Fallback lookup consulted after allCirclesDic by both getCircle overloads; nothing in this
     * class writes to it.
     */
    internal val cacheCirclesDic = HashMap<String, CircleModel>()

    /**
     * Monitor for allCircles and allCirclesDic, which must always be changed together so the list
     * and the map hold the same circles.
     */
    private val locker = Any()

    /**
     * Newest circles go to the front of this list, because add inserts at index 0.
     */
    private var allCircles: MutableList<CircleModel> = db.getAllCircles().toMutableList()

    /**
     * associateBy returns a LinkedHashMap, which on the JVM extends HashMap, so the cast succeeds
     * and iteration keeps the database order.
     */
    @Suppress("UNCHECKED_CAST")
    internal var allCirclesDic: MutableMap<String, CircleModel> =
        allCircles.associateBy { it.id } as HashMap<String, CircleModel>

    fun deinit() {

    }

    fun createCircle(
        media: MediaModel,
        name: String,
        completion: (result: Boolean, circle: CircleModel?, message: String?) -> Unit
    ) {
        // Newlines become spaces after trimming, so "  ab\ncd " becomes "ab cd" (5 characters);
        // the limit of 15 and the empty check apply to this cleaned name.
        val realName = name.trim().replace("\n", " ")
        if (realName.length > 15) {
            // Validation failures call completion synchronously on the caller's thread, unlike the
            // success path.
            completion(false, null, "群名称不能超过15个字符")
            return
        }
        if (realName.isEmpty()) {
            completion(false, null, "群名称不能为空")
            return
        }
        // Runs the rest of the creation on the global background queue, with the cleaned name
        // rather than the raw input.
        DispatchQueue.global.postRunnable(
            CreateCircleRunnable(
                this,
                media,
                realName,
                completion
            )
        )
    }

    fun createCircle(
        name: String,
        members: List<String>? = null,
        avatar: String = "http://files.example/filesystem/5f3f6a2cecd7872f9b65b516",
        completion: (result: Boolean, circle: CircleModel?, message: String?) -> Unit
    ) {
        // Applies the same cleaning and limits as the MediaModel overload.
        val realName = name.trim().replace("\n", " ")
        if (realName.length > 15) {
            completion(false, null, "群名称不能超过15个字符")
            return
        }
        if (realName.isEmpty()) {
            completion(false, null, "群名称不能为空")
            return
        }
        // The circle is built locally with this manager's id as creator and sent to the server as
        // is; the callback receives the same object.
        val circle = CircleModel().apply {
            this.name = realName
            this.avatar = avatar
            this.creator = this@CircleManager.id
            if (!members.isNullOrEmpty()) {
                this.members.addAll(members)
            }
        }
        ApiHelper.INSTANCE.createCircle(
            circle,
            CreateCircleCallback(
                this,
                circle,
                realName,
                completion
            )
        )
    }

    fun getAllCircle(completion: (result: ApiResult, message: String?) -> Unit) {
        ApiHelper.INSTANCE.getAllCircle(
            GetAllCircleCallback(
                this,
                completion
            )
        )
    }

    /**
     * Leaving a circle is done by asking the server to delete this user's own id from its member
     * list.
     */
    fun quitCircle(circle: CircleModel, completion: (result: Boolean, message: String?) -> Unit) {
        // The request is refused while the circle has an active conference; the failure is
        // reported on the main queue, not inline.
        if (conferenceManager.circleIsInConference(circle.id)) {
            DispatchQueue.main.post(
                QuitCircleRunnable(
                    completion
                )
            )
            return
        }
        // Class circles and ordinary circles use different endpoints with the same (ids, circleId,
        // callback) shape, so one function reference serves both.
        val method = if (circle.isClass()) {
            ApiHelper.INSTANCE::quitCircleClass
        } else {
            ApiHelper.INSTANCE::quitCircle
        }
        method.invoke(
            listOf(id),
            circle.id,
            QuitCircleCallback(
                this,
                circle,
                completion
            )
        )
    }

    fun addMembers(
        ids: List<String>,
        circle: CircleModel,
        inConference: Boolean = false,
        completion: (result: Boolean, message: String?) -> Unit
    ) {
        // Works on copies so the caller's list and circle.members are not changed.
        val newMemberIds = ArrayList(ids)
        val allMemberIds = ArrayList(circle.members).apply {
            add(circle.creator)
        }
        // The loop variable shadows the manager's id. After the loop, newMemberIds holds only ids
        // not yet in the circle: ids [a,b,c] with members [b] and creator d leave [a,c].
        for (id in allMemberIds) {
            newMemberIds.remove(id)
        }
        // Counts existing members plus creator and the new ids; with 2 existing and 2 new the
        // total is 4, and any total of 1000 or more is rejected, so 999 is the largest allowed
        // size.
        if (newMemberIds.size + allMemberIds.size >= 1000) {
            completion(false, "群成员数量超过上限")
            return
        }
        // The empty check comes after the limit check, so input made only of existing members
        // reports that no member can be added.
        if (newMemberIds.isEmpty()) {
            completion(false, "没有可以添加的成员")
            return
        }
        val method = if (circle.isClass()) {
            ApiHelper.INSTANCE::addMembersClass
        } else {
            ApiHelper.INSTANCE::addMembers
        }
        method(
            newMemberIds,
            circle.id,
            AddMembersCallback(
                this,
                newMemberIds,
                circle,
                completion
            )
        )
    }

    fun deleteMembers(
        ids: List<String>,
        circle: CircleModel,
        completion: (result: Boolean, message: String?) -> Unit
    ) {
        // Members cannot be removed during a conference; like quitCircle, the refusal goes through
        // the main queue.
        if (conferenceManager.circleIsInConference(circle.id)) {
            DispatchQueue.main.post(
                DeleteMembersRunnable(
                    completion
                )
            )
            return
        }
        // Removing yourself is refused here; quitCircle is the route for that.
        if (ids.contains(id)) {
            completion(false, "不能移除自己")
            return
        }
        val method = if (circle.isClass()) {
            ApiHelper.INSTANCE::deleteMembersClass
        } else {
            ApiHelper.INSTANCE::deleteMembers
        }
        method(
            ids,
            circle.id,
            DeleteMembersCallback(
                this,
                circle,
                ids,
                completion
            )
        )
    }

    fun addManagers(
        ids: List<String>,
        circle: CircleModel,
        completion: (result: Boolean, message: String?) -> Unit
    ) {
        // The endpoint takes the complete manager list, so the new ids are appended to a copy of
        // the current one and the whole list is sent.
        val managers = ArrayList(circle.managers)
        managers.addAll(ids)
        ApiHelper.INSTANCE.updateCircleManagers(
            managers,
            circle.id,
            AddManagersCallback(
                this,
                circle,
                ids,
                managers,
                completion
            )
        )
    }

    fun deleteManagers(
        ids: List<String>,
        circle: CircleModel,
        completion: (result: Boolean, message: String?) -> Unit
    ) {
        // Sends the current managers minus every occurrence of the given ids; circle.managers
        // itself is left for the callback to handle.
        val managers = ArrayList(circle.managers)
        managers.removeAll(ids)
        ApiHelper.INSTANCE.updateCircleManagers(
            managers,
            circle.id,
            DeleteManagersCallback(
                this,
                circle,
                ids,
                managers,
                completion
            )
        )
    }

    fun updateCircle(
        name: String?,
        avatar: String?,
        circleId: String,
        completion: (result: Boolean, message: String?) -> Unit
    ) {
        // A null name means the name is not being changed. It passes both checks and is sent as
        // null, while a name that trims to "" is rejected.
        val realName = name?.trim()?.replace("\n", " ")
        if ((realName?.length ?: 0) > 15) {
            completion(false, "群名称不能超过15个字符")
            return
        }
        if (realName != null && realName.isEmpty()) {
            completion(false, "群名称不能为空")
            return
        }
        ApiHelper.INSTANCE.updateCircle(
            realName,
            avatar,
            circleId,
            UpdateCircleResultCallback(
                this,
                circleId,
                realName,
                avatar,
                completion
            )
        )
    }

    fun updateCircle(
        name: String?,
        icon: MediaModel?,
        circleId: String,
        completion: (result: Boolean, message: String?) -> Unit
    ) {
        val realName = name?.trim()?.replace("\n", " ")
        if ((realName?.length ?: 0) > 15) {
            completion(false, "群名称不能超过15个字符")
            return
        }
        if (realName != null && realName.isEmpty()) {
            completion(false, "群名称不能为空")
            return
        }
        // The icon work runs on the global queue inside UpdateCircleTask; name checks match the
        // avatar-string overload.
        DispatchQueue.global.postRunnable(
            UpdateCircleTask(
                this,
                icon,
                realName,
                circleId,
                completion
            )
        )
    }

    fun updateCircleJoinType(
        joinType: Int,
        circle: CircleModel,
        completion: (result: Boolean, message: String?) -> Unit
    ) {
        // No local check is made on joinType; the value is sent as given and also handed to the
        // callback.
        ApiHelper.INSTANCE.updateCircleJoinType(
            joinType,
            circle.id,
            UpdateCircleJoinTypeCallback(
                this,
                circle,
                joinType,
                completion
            )
        )
    }

    fun updateCircleAnonymousType(
        anonymousType: Int,
        circle: CircleModel,
        completion: (result: Boolean, message: String?) -> Unit
    ) {
        ApiHelper.INSTANCE.updateCircleAnonymous(
            anonymousType,
            circle.id,
            UpdateCircleAnonymousTypeCallback(
                this,
                circle,
                anonymousType,
                completion
            )
        )
    }

    /**
     * Always asks the server, ignoring local copies; completion is optional.
     */
    fun updateCircleFromService(
        circleId: String,
        completion: ((result: ApiResult, circle: CircleModel?, message: String?) -> Unit)?
    ) {
        ApiHelper.INSTANCE.getCircle(
            circleId,
            UpdateCircleFromServiceCallback(
                this,
                circleId,
                completion
            )
        )
    }

    fun applyToJoinCircle(
        circle: CircleModel,
        content: String?,
        completion: (result: Int, message: String?) -> Unit
    ) {
        // circle.all is taken as the full member set; a circle of 1000 or more refuses the request
        // through the main queue.
        val allMemberIds = circle.all
        if (allMemberIds.size >= 1000) {
            DispatchQueue.main.post(
                ApplyOverLimitRunnable(
                    completion
                )
            )
            return
        }
        // Approval is needed unless one of the members is already a friend
        var needApprove = true
        // Stops at the first member who is a friend; a circle of 3 members where the second is a
        // friend sends needApprove = false.
        for (memberId in allMemberIds) {
            if (friendManager.getFriend(memberId).isMyFriend) {
                needApprove = false
                break
            }
        }
        ApiHelper.INSTANCE.applyToJoinCircle(
            content,
            circle.id,
            needApprove,
            ApplyToJoinCallback(
                this,
                needApprove,
                completion
            )
        )
    }

    fun resolveJoinCircle(
        invite: InviteRecordModel,
        resolve: Int,
        completion: (result: Boolean, message: String?) -> Unit
    ) {
        // The size limit is checked only when the invite has a target id and that circle is known
        // locally; otherwise the request goes straight to the server.
        invite.targetId?.let {
            val circle = getCircle(it)
            if (circle != null) {
                val allMemberIds = circle.all
                if (allMemberIds.size >= 1000) {
                    DispatchQueue.main.post(
                        ResolveJoinFullRunnable(
                            completion
                        )
                    )
                    return
                }
            }
        }
        ApiHelper.INSTANCE.resolveJoinCircle(
            invite.id,
            resolve,
            ResolveJoinCallback(
                this,
                resolve,
                invite,
                completion
            )
        )
    }

    /**
     * Synchronous lookup that checks the joined circles first, then the cache; returns null if
     * neither has the id.
     */
    fun getCircle(circleId: String): CircleModel? = synchronized(locker) {
        allCirclesDic[circleId] ?: cacheCirclesDic[circleId]
    }

    /**
     * Lookup order is joined circles, then the cache when useCache is true, then the server. Local
     * hits are still delivered through the main queue, so completion always runs later rather than
     * inline.
     */
    fun getCircle(
        byId: String,
        useCache: Boolean = true,
        completion: (circle: CircleModel?) -> Unit
    ) {
        synchronized(locker) { allCirclesDic[byId] }?.let {
            DispatchQueue.main.post(
                CircleCompletionRunnable(
                    it,
                    completion
                )
            )
            return
        }
        if (useCache) {
            cacheCirclesDic[byId]?.let {
                DispatchQueue.main.post(
                    CircleCompletionRunnable(
                        it,
                        completion
                    )
                )
                return
            }
        }
        ApiHelper.INSTANCE.getCircle(
            byId,
            GetCircleCallback(
                this,
                byId,
                completion
            )
        )
    }

    fun getAllCircles(): List<CircleModel> {
        // Returns a copy, so callers can iterate while sync or delete change the list.
        return synchronized(locker) { ArrayList(allCircles) }
    }

    /**
     * Replaces the local circle set with the given server list; a null list leaves everything
     * unchanged and posts no event.
     */
    fun sync(circles: List<CircleModel>?) {
        if (circles == null) {
            return
        }
        // Both change lists are worked out under one lock so they reflect a single snapshot of
        // allCircles.
        val changes = synchronized(locker) {
            val newCircles = ArrayList<CircleModel>()
            val syncedDic = HashMap<String, CircleModel>()
            for (circle in circles) {
                newCircles.add(circle)
                syncedDic[circle.id] = circle
            }
            val tempNewCircles = ArrayList(newCircles)
            // What counts as new is decided by SyncExistingCircleFilter, which is given the
            // incoming list, its id map and this manager.
            tempNewCircles.removeAll(
                SyncExistingCircleFilter(
                    circles,
                    newCircles,
                    syncedDic,
                    this
                )
            )
            // What counts as removed is decided by SyncKnownCircleFilter over a copy of the
            // current circles.
            val tempOldCircles = ArrayList(allCircles)
            tempOldCircles.removeAll(
                SyncKnownCircleFilter(
                    circles,
                    newCircles,
                    syncedDic,
                    this
                )
            )
            listOf(tempNewCircles, tempOldCircles)
        }
        // add and delete run with post = false, so a sync produces one list-changed event at the
        // end, after update has posted per-circle info events.
        add(changes[0], false)
        delete(changes[1], false)
        update(allCircles)
        EventBus.getDefault().post(Event(EVENT_CIRCLE_LIST_CHANGED))
    }

    fun add(circles: List<CircleModel>, post: Boolean = true) {
        // The database write happens before the in-memory merge and outside the lock.
        db.insertOrReplace(circles)
        synchronized(locker) {
            for (circle in circles) {
                val oldCircle = allCirclesDic[circle.id]
                // A known id is merged into the existing object with syncInfo, so references other
                // code holds stay current; only unknown ids are inserted, at the front.
                if (oldCircle != null) {
                    oldCircle.syncInfo(circle)
                } else {
                    allCircles.add(0, circle)
                    allCirclesDic[circle.id] = circle
                }
            }
            if (post) {
                EventBus.getDefault().post(Event(EVENT_CIRCLE_LIST_CHANGED))
            }
        }
    }

    /**
     * Circles already known are merged and each gets its own info-changed event; unknown ones are
     * handed to add.
     */
    fun update(circles: List<CircleModel>) {
        synchronized(locker) {
            val toAdd = ArrayList<CircleModel>()
            for (circle in circles) {
                val oldCircle = allCirclesDic[circle.id]
                if (oldCircle != null) {
                    oldCircle.syncInfo(circle)
                    EventBus.getDefault().post(Event(EVENT_CIRCLE_INFO_CHANGED, oldCircle))
                } else {
                    toAdd.add(circle)
                }
            }
            db.update(circles)
            if (toAdd.isNotEmpty()) {
                // add takes locker again; JVM monitors are reentrant, so this nested call does not
                // block. Its insertOrReplace also writes these circles a second time.
                add(toAdd, false)
            }
        }
    }

    fun delete(circles: List<CircleModel>, post: Boolean = true) {
        // Rows are removed from the database first; memory is then cleared by id in the map and by
        // DeleteCircleFilter in the list.
        db.delete(circles)
        synchronized(locker) {
            for (circle in circles) {
                allCirclesDic.remove(circle.id)
                allCircles.removeAll(DeleteCircleFilter(circle))
            }
            if (post) {
                EventBus.getDefault().post(Event(EVENT_CIRCLE_LIST_CHANGED))
            }
        }
    }

    fun requestApply(circle: CircleModel) {
        // The account name falls back to an empty string when there is no current account or no
        // name.
        val content = "${accountManager.currentAccount?.info?.name ?: ""}申请加入${circle.name}群"
        // The application message goes to every manager plus the creator.
        val receivers = ArrayList(circle.managers).apply {
            add(circle.creator)
        }
        val session = SessionFactory.createApplyManageSession()
        val message = MessageFactory.create(content, session).apply {
            sessionType = session.type
        }
        // The send callback is empty, so a failed send is not reported.
        socketProvider.sendApply(message, session, receivers) {
        }
    }

    fun getApplyRecordsFromDB(
        time: Long,
        after: Boolean,
        count: Int
    ): List<InviteRecordModel> {
        // Reads only the local database; no server call is made.
        return db.getInviteRecords(time, after, count)
    }

    fun getApplyRecordsFromService(
        time: Long,
        after: Boolean,
        count: Int,
        completion: (ok: Boolean, records: List<InviteRecordModel>?) -> Unit
    ) {
        // Passes this manager's account id along with the paging values time, after and count.
        ApiHelper.INSTANCE.getInviteRecords(
            id,
            time,
            after,
            count,
            GetApplyRecordsCallback(
                this,
                completion
            )
        )
    }

}
