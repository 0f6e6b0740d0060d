/*
 * Keeps the current account's interest groups in an in-memory list and an id index, both loaded
 * from the account database, and runs the server calls that create, join, leave and edit them. The
 * public operations call ApiHelper and, on success, write the change through add, update or
 * delete. Those three keep the database, the list and the index in step under one lock and post
 * list or info change events on EventBus, and most operations also send a refresh through
 * refreshCenter. Sessions of type ChatType.INTEREST are created or deleted along with membership
 * changes. Completions are mostly posted to DispatchQueue.main, while server callbacks and list
 * bookkeeping run on whichever thread delivers them.
 */
package com.velrito.turnover.manager.interest

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.database.AccountDatabase
import com.velrito.turnover.database.Database
import com.velrito.turnover.database.delete
import com.velrito.turnover.database.getAllInterests
import com.velrito.turnover.database.insertOrReplace
import com.velrito.turnover.database.update
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.model.interest.includeMe
import com.velrito.turnover.model.interest.isBanned
import com.velrito.turnover.model.interest.isMine
import com.velrito.turnover.model.interest.syncInfo
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.addInterestMembers
import com.velrito.turnover.network.http.blockInterestMembers
import com.velrito.turnover.network.http.createInterest
import com.velrito.turnover.network.http.deleteInterestMembers
import com.velrito.turnover.network.http.getAllInterests
import com.velrito.turnover.network.http.getInterest
import com.velrito.turnover.network.http.updateInterest
import com.velrito.turnover.network.http.updateInterestBanned

import java.io.File

import org.greenrobot.eventbus.EventBus

/**
 * id is the current account's user id: it becomes the creator of new interests, is the member
 * removed by quitInterest, and is refused by deleteMembers and blockMembers.
 */
class InterestManager(val id: String) {

    /**
     * Resolved lazily, but init reads it at once, so the account database must be open when an
     * InterestManager is constructed.
     */
    private val db: AccountDatabase by lazy { Database.INSTANCE.account!! }
    /**
     * Guards allInterests, allInterestsDic and cacheInterestDic; add and delete write the database
     * before taking it.
     */
    private val locker = Object()
    /**
     * Ordered list of the account's interests; add inserts new entries at the front.
     */
    private var allInterests: MutableList<InterestModel>
    /**
     * Id index over allInterests holding the same instances, so syncInfo on an entry here also
     * changes the list entry.
     */
    private var allInterestsDic: HashMap<String, InterestModel>
    /**
     * Interests fetched by the asynchronous getInterest, which need not belong to the account;
     * only GetInterestCallback writes it, and nothing in this class removes entries.
     */
    private var cacheInterestDic = HashMap<String, InterestModel>()


    init {
        allInterests = db.getAllInterests().toMutableList()
        // The index is built from the loaded list, so both hold the same objects; if two stored
        // rows share an id, the index keeps the last one while the list keeps both.
        allInterestsDic = allInterests.associateBy { it.id } as HashMap<String, InterestModel>
    }

    /**
     * Validates the name, uploads the icon file, then creates the interest on the server with the
     * uploaded URL as avatar. The name is trimmed and newlines become spaces before the checks, so
     * "  ab\ncd " becomes "ab cd" (5 characters) and passes, while a 16-character result is
     * rejected. Validation failures are posted to the main queue without any upload.
     */
    fun createInterest(icon: MediaModel, name: String, members: List<String>? = null, completion: (Boolean, InterestModel?, String?) -> Unit) {
        val realName = name.trim().replace("\n", " ")
        if (realName.length > 15) {
            DispatchQueue.main.post { completion.invoke(false, null, "树洞名称不能超过15个字符") }
            return
        }
        if (realName.isEmpty()) {
            DispatchQueue.main.post { completion.invoke(false, null, "树洞名称不能为空") }
            return
        }
        // The upload and the create request are started from the global queue, not from the
        // caller's thread.
        DispatchQueue.global.postRunnable {
            // The upload reports its result through the callback before returning
            var originUrl: String? = null
            var uploadError: String? = null
            MediaUploader.INSTANCE.uploadMedia(File(icon.filePath), null) { model, error ->
                if (model != null) {
                    originUrl = model.downloadUrl
                } else {
                    uploadError = error
                }
            }
            // If the upload gave no URL, completion gets false with the upload error text.
            if (originUrl != null) {
                InterestModel().apply {
                    this.name = realName
                    this.avatar = originUrl!!
                    this.creator = this@InterestManager.id
                    if (!members.isNullOrEmpty()) {
                        this.members.addAll(members)
                    }
                    // On success only the server's id and createdTime are copied onto this locally
                    // built model, which is the object that gets stored and returned.
                    ApiHelper.INSTANCE.createInterest(this) { _, model, error ->
                        DispatchQueue.main.post {
                            if (model != null) {
                                this.id = model.id
                                this.createdTime = model.createdTime
                                // Stores the model in the database and the list and posts
                                // EVENT_INTEREST_LIST_CHANGED.
                                this@InterestManager.add(listOf(this))
                                refreshCenter.sendRefresh(this, RefreshAction.UPDATE)
                                // Interest sessions are always created and looked up with
                                // ChatType.INTEREST in this class; keep the same value everywhere.
                                val session = sessionManager.createSession(this.id, ChatType.INTEREST)
                                // Sends a creation notice that contains the trimmed name into the
                                // new session.
                                messageManager.send("“${realName}”创建成功", null, true, 0, false, session)
                                // error is passed through unchanged even on success.
                                completion.invoke(true, this, error)
                            } else {
                                completion.invoke(false, null, error)
                            }
                        }
                    }
                }
            } else {
                DispatchQueue.main.post { completion.invoke(false, null, uploadError) }
            }
        }
    }

    /**
     * Same flow as the icon variant, but it takes the avatar URL directly, so there is no upload
     * and the request starts on the caller's thread.
     */
    fun createInterest(name: String, members: List<String>? = null, avatar: String = "http://file2.example/filesystem/5f3f6a2cecd7872f9b65b516", completion: (Boolean, InterestModel?, String?) -> Unit) {
        val realName = name.trim().replace("\n", " ")
        if (realName.length > 15) {
            DispatchQueue.main.post { completion.invoke(false, null, "树洞名称不能超过15个字符") }
            return
        }
        if (realName.isEmpty()) {
            DispatchQueue.main.post { completion.invoke(false, null, "树洞名称不能为空") }
            return
        }
        InterestModel().apply {
            this.name = realName
            this.avatar = avatar
            this.creator = this@InterestManager.id
            if (!members.isNullOrEmpty()) {
                this.members.addAll(members)
            }
            ApiHelper.INSTANCE.createInterest(this) { _, model, error ->
                DispatchQueue.main.post {
                    if (model != null) {
                        this.id = model.id
                        this.createdTime = model.createdTime
                        this@InterestManager.add(listOf(this))
                        refreshCenter.sendRefresh(this, RefreshAction.UPDATE)
                        val session = sessionManager.createSession(this.id, ChatType.INTEREST)
                        messageManager.send("“${realName}”创建成功", null, true, 0, false, session)
                        completion.invoke(true, this, error)
                    } else {
                        completion.invoke(false, null, error)
                    }
                }
            }
        }
    }

    /**
     * sync runs on the thread that delivers the server reply, before completion is posted, so the
     * local list is already updated when completion runs. A null list leaves local data untouched
     * whatever the result.
     */
    fun getAllInterest(completion: (ApiResult, String?) -> Unit) {
        ApiHelper.INSTANCE.getAllInterests { result, interests, error ->
            if (interests != null) {
                this.sync(interests)
            }
            DispatchQueue.main.post { completion.invoke(result, error) }
        }
    }

    /**
     * Removes the current account from the interest on the server. On success the interest is
     * deleted locally and its session removed, and completion waits for the session deletion when
     * a session exists.
     */
    fun quitInterest(interest: InterestModel, completion: (Boolean, String?) -> Unit) {
        ApiHelper.INSTANCE.deleteInterestMembers(listOf(id), interest.id) { result, error ->
            val successful = result == ApiResult.SUCCESSFUL
            if (successful) {
                refreshCenter.sendRefresh(interest, RefreshAction.UPDATE)
                this.delete(listOf(interest))
                sessionManager.getSession(interest.id, ChatType.INTEREST)?.let { session ->
                    sessionManager.deleteSession(session) { DispatchQueue.main.post { completion.invoke(successful, error) } }
                } ?: DispatchQueue.main.post { completion.invoke(successful, error) }
            } else {
                DispatchQueue.main.post { completion.invoke(successful, error) }
            }
        }
    }

    /**
     * Drops ids that are already members or equal the creator, then checks the limit against what
     * remains. Example: 998 members plus the creator make 999 existing entries; adding 3 ids, one
     * already a member, leaves 2 targets, and 2 + 999 = 1001 >= 1000, so the call is rejected.
     * These two rejections call completion directly on the caller's thread.
     */
    fun addMembers(ids: List<String>, interest: InterestModel, completion: (Boolean, String?) -> Unit) {
        val targetIds = ArrayList<String>(ids)
        val interestMembers = ArrayList<String>(interest.members)
        interestMembers.add(interest.creator)
        interestMembers.forEach { memberId -> targetIds.remove(memberId) }
        if ((targetIds.size + interestMembers.size) >= 1000) {
            completion.invoke(false, "树洞成员数量超过上限")
            return
        }
        if (targetIds.isEmpty()) {
            completion.invoke(false, "没有可以添加的成员")
            return
        }
        ApiHelper.INSTANCE.addInterestMembers(targetIds, interest.id) { result, error ->
            val successful = result == ApiResult.SUCCESSFUL
            if (successful) {
                // Only the ids actually sent are appended to the model before update writes it.
                targetIds.forEach { memberId -> interest.members.add(memberId) }
                this.update(listOf(interest))
                refreshCenter.sendRefresh(interest, RefreshAction.UPDATE)
            }
            DispatchQueue.main.post { completion.invoke(successful, error) }
        }
    }

    /**
     * Rejects any list that contains the current account. On success the refresh is sent before
     * the ids are removed from interest.members.
     */
    fun deleteMembers(ids: List<String>, interest: InterestModel, completion: (Boolean, String?) -> Unit) {
        if (ids.contains(this.id)) {
            DispatchQueue.main.post { completion.invoke(false, "不能移除自己") }
            return
        }
        ApiHelper.INSTANCE.deleteInterestMembers(ids, interest.id) { result, error ->
            val successful = result == ApiResult.SUCCESSFUL
            if (successful) {
                refreshCenter.sendRefresh(interest, RefreshAction.UPDATE)
                ids.forEach { memberId -> interest.members.remove(memberId) }
                this.update(listOf(interest))
            }
            DispatchQueue.main.post { completion.invoke(successful, error) }
        }
    }

    /**
     * On success, a returned interest is synced into the passed model and written through update,
     * which also syncs the stored instance with the same id. If the server returns no interest,
     * nothing local changes apart from the refresh.
     */
    fun blockMembers(ids: List<String>, interest: InterestModel, completion: (Boolean, String?) -> Unit) {
        if (ids.contains(this.id)) {
            DispatchQueue.main.post { completion.invoke(false, "不能拉黑自己") }
            return
        }
        ApiHelper.INSTANCE.blockInterestMembers(ids, interest.id) { result, newInterest, error ->
            val successful = result == ApiResult.SUCCESSFUL
            if (successful) {
                refreshCenter.sendRefresh(interest, RefreshAction.UPDATE)
                newInterest?.let {
                    interest.syncInfo(it)
                    this.update(listOf(it))
                }
            }
            DispatchQueue.main.post { completion.invoke(successful, error) }
        }
    }

    /**
     * id here is the member to mute, not the manager's account id. Only the owner may call this;
     * the banned map is copied, the entry for id is set to time (replacing any earlier value), and
     * the whole map is sent.
     */
    fun bannedmembers(id: String, time: Long = -1, interest: InterestModel, completion: (Boolean, String?) -> Unit) {
        if (!interest.isMine()) {
            DispatchQueue.main.post { completion.invoke(false, "你没有权限禁言成员") }
            return
        }
        val newBanned = HashMap(interest.banned)
        newBanned[id] = time
        ApiHelper.INSTANCE.updateInterestBanned(newBanned, interest.id) { result, newInterest, error ->
            val successful = result == ApiResult.SUCCESSFUL
            if (successful) {
                refreshCenter.sendRefresh(interest, RefreshAction.UPDATE)
                newInterest?.let { interest.syncInfo(it) }
                // Written even when the server returns no interest, in which case the passed model
                // keeps its old banned map.
                this.update(listOf(interest))
            }
            DispatchQueue.main.post { completion.invoke(successful, error) }
        }
    }

    /**
     * Owner-only like bannedmembers; a member who is not banned is reported as success without any
     * request.
     */
    fun unbannedmembers(id: String, interest: InterestModel, completion: (Boolean, String?) -> Unit) {
        if (!interest.isMine()) {
            DispatchQueue.main.post { completion.invoke(false, "你没有权限取消禁言") }
            return
        }
        if (!interest.isBanned(id)) {
            DispatchQueue.main.post { completion.invoke(true, null) }
            return
        }
        val newBanned = HashMap(interest.banned)
        newBanned.remove(id)
        ApiHelper.INSTANCE.updateInterestBanned(newBanned, interest.id) { result, newInterest, error ->
            val successful = result == ApiResult.SUCCESSFUL
            if (successful) {
                refreshCenter.sendRefresh(interest, RefreshAction.UPDATE)
                newInterest?.let { interest.syncInfo(it) }
                this.update(listOf(interest))
            }
            DispatchQueue.main.post { completion.invoke(successful, error) }
        }
    }

    /**
     * A null name or avatar leaves that field unchanged. The length test counts null as 0 and the
     * empty test applies only to a non-null name, so a name of only spaces is rejected but null is
     * allowed. These rejections call completion directly, not through the main queue.
     */
    fun updateInterest(name: String?, avatar: String?, id: String, completion: (Boolean, String?) -> Unit) {
        val realName = name?.trim()?.replace("\n", " ")
        if ((realName?.length ?: 0) > 15) {
            completion.invoke(false, "树洞名称不能超过15个字符")
            return
        }
        if (realName != null && realName.isEmpty()) {
            completion.invoke(false, "树洞名称不能为空")
            return
        }
        ApiHelper.INSTANCE.updateInterest(realName, avatar, id) { result, error ->
            val successful = result == ApiResult.SUCCESSFUL
            if (successful) {
                // Only a locally known interest is patched. One found only in cacheInterestDic is
                // missing from allInterestsDic, so update moves it into the account list through
                // add.
                getInterest(id)?.let { interest ->
                    refreshCenter.sendRefresh(interest, RefreshAction.UPDATE)
                    realName?.let { interest.name = realName }
                    avatar?.let { interest.avatar = avatar }
                    this.update(listOf(interest))
                }
            }
            DispatchQueue.main.post { completion.invoke(successful, error) }
        }
    }

    /**
     * Reconciles one interest with the server. If the account is still a member, the interest is
     * stored (added if unknown) and its session ensured; otherwise it is deleted locally along
     * with its session. A successful reply with no interest only drops the session, and a failure
     * changes nothing locally.
     */
    fun updateInterestFromService(interestId: String, completion: ((ApiResult, InterestModel?, String?) -> Unit)?) {
        ApiHelper.INSTANCE.getInterest(interestId) { result, interest, error ->
            if (interest != null) {
                if (interest.includeMe) {
                    this.update(listOf(interest))
                    sessionManager.createSession(interestId, ChatType.INTEREST)
                } else {
                    this.delete(listOf(interest))
                    sessionManager.getSession(interestId, ChatType.INTEREST)?.let { session -> sessionManager.deleteSession(session, null) }
                }
            } else if (result == ApiResult.SUCCESSFUL) {
                sessionManager.getSession(interestId, ChatType.INTEREST)?.let { session -> sessionManager.deleteSession(session, null) }
            }
            DispatchQueue.main.post { completion?.invoke(result, interest, error) }
        }
    }

    /**
     * Synchronous lookup that checks the account list first, then interests cached from earlier
     * fetches.
     */
    fun getInterest(byId: String): InterestModel? {
        synchronized(locker) {
            return allInterestsDic[byId] ?: cacheInterestDic[byId]
        }
    }

    /**
     * With useCache, a local hit is delivered through the main queue without a request; otherwise,
     * or on a miss, the server is asked and GetInterestCallback handles the reply.
     */
    fun getInterest(byId: String, useCache: Boolean = true, completion: (InterestModel?) -> Unit) {
        if (useCache) {
            val interest = this.getInterest(byId)
            if (interest != null) {
                DispatchQueue.main.post(GetInterestRunnable(interest, completion))
                return
            }
        }
        ApiHelper.INSTANCE.getInterest(byId, GetInterestCallback(this, byId, completion))
    }

    fun deinit() {}

    /**
     * Returns a copy taken under the lock, so callers can iterate it while the manager keeps
     * changing.
     */
    fun getAllInterests(): List<InterestModel> {
        synchronized(locker) {
            return ArrayList(allInterests)
        }
    }

    /**
     * Makes the local list match a server list. Example: local A and B against server B and C give
     * additions [C] and deletions [A], with B synced in place. A null list does nothing; an empty
     * one deletes every local interest.
     */
    fun sync(interests: List<InterestModel>?, isLogin: Boolean = false) {
        if (interests != null) {
            val additions = ArrayList<InterestModel>()
            val interestIds = HashMap<String, InterestModel>()
            synchronized(locker) {
                interests.forEach { interest ->
                    additions.add(interest)
                    interestIds[interest.id] = interest
                }
                // Known interests are synced in place; the rest are new
                additions.removeAll { interest ->
                    this.allInterestsDic[interest.id]?.syncInfo(interest)
                    this.allInterestsDic[interest.id] != null
                }
                // Local interests missing from the server list are to be deleted
                listOf(additions, ArrayList(allInterests).apply { removeAll { interest -> interestIds[interest.id] != null } })
            }.let { changes ->
                this.add(changes[0], false)
                this.delete(changes[1], false)
                // Passes the live list, so each stored interest is synced with itself, written to
                // the database and announced with EVENT_INTEREST_INFO_CHANGED.
                this.update(allInterests)
                EventBus.getDefault().post(Event(EVENT_INTEREST_LIST_CHANGED))
                if (isLogin) {
                    // On login, a session is ensured for every interest now in the list.
                    this.getAllInterests().forEach { interest -> sessionManager.createSession(interest.id, ChatType.INTEREST) }
                }
            }
        }
    }

    /**
     * Writes the database first, then memory. Known ids are synced into the stored instance and
     * keep their position; new ones are inserted at the front one at a time, so adding [C, D] to
     * [A] gives [D, C, A].
     */
    fun add(interests: List<InterestModel>, post: Boolean = true) {
        db.insertOrReplace(interests)
        synchronized(locker) {
            interests.forEach { interest ->
                this.allInterestsDic[interest.id]?.syncInfo(interest) ?: run {
                    this.allInterests.add(0, interest)
                    this.allInterestsDic[interest.id] = interest
                }
            }
            if (post) {
                EventBus.getDefault().post(Event(EVENT_INTEREST_LIST_CHANGED))
            }
        }
    }

    /**
     * Known ids are synced into the stored instance and announced with EVENT_INTEREST_INFO_CHANGED
     * carrying that instance. Unknown ones are collected and handed to add after the lock is
     * released, which posts EVENT_INTEREST_LIST_CHANGED. db.update receives the whole list,
     * including the unknown entries.
     */
    fun update(interests: List<InterestModel>) {
        val appends = ArrayList<InterestModel>()
        synchronized(locker) {
            interests.forEach { interest ->
                this.allInterestsDic[interest.id]?.let { userInList ->
                    userInList.syncInfo(interest)
                    EventBus.getDefault().post(Event(EVENT_INTEREST_INFO_CHANGED, userInList))
                } ?: appends.add(interest)
            }
            db.update(interests)
        }
        if (appends.size > 0) {
            this.add(appends)
        }
    }

    /**
     * Matches by id only, so a model received from the server removes the stored instance with the
     * same id. The database is written before memory.
     */
    fun delete(interests: List<InterestModel>, post: Boolean = true) {
        db.delete(interests)
        synchronized(locker) {
            interests.forEach { interest ->
                this.allInterestsDic.remove(interest.id)
                this.allInterests.removeAll { it.id == interest.id }
            }
            if (post) {
                EventBus.getDefault().post(Event(EVENT_INTEREST_LIST_CHANGED))
            }
        }
    }

    /**
     * Delivers an interest that is already known to completion when the main queue runs it.
     */
    private class GetInterestRunnable(private val interest: InterestModel, private val completion: ((InterestModel?) -> Unit)) : Runnable {
        override fun run() {
            completion.invoke(interest)
        }
    }

    /**
     * Handles the server reply for getInterest on the main queue. A returned interest goes into
     * cacheInterestDic, not the account list; a successful reply without an interest deletes the
     * local session for byId. completion runs in every case and receives null on failure.
     */
    private class GetInterestCallback(private val manager: InterestManager, private val byId: String, private val completion: ((InterestModel?) -> Unit)) : ((ApiResult, InterestModel?, String?) -> Unit) {
        override fun invoke(result: ApiResult, interest: InterestModel?, error: String?) {
            DispatchQueue.main.post {
                if (interest != null) {
                    synchronized(manager.locker) {
                        manager.cacheInterestDic[interest.id] = interest
                    }
                } else if (result == ApiResult.SUCCESSFUL) {
                    sessionManager.getSession(byId, ChatType.INTEREST)?.let { session -> sessionManager.deleteSession(session, null) }
                }
                completion.invoke(interest)
            }
        }
    }

    /**
     * Event names posted on EventBus: the list event carries no payload, while the info event
     * carries the stored interest.
     */
    companion object {
        const val EVENT_INTEREST_LIST_CHANGED = "event_interest_list_changed"
        const val EVENT_INTEREST_INFO_CHANGED = "event_interest_info_changed"
    }
}
