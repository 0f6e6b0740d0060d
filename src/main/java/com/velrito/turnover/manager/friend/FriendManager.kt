/*
 * Keeps one account's known users and friends in memory, loaded from the account database, and
 * wraps the friend-related HTTP and websocket calls. The three collections allUsersDic, allFriends
 * and allFriendsDic share one lock. A model counts as a friend when its type is 0 or 1, while type
 * 2 marks a stranger. Lookups are served from memory; unknown ids get a placeholder and a
 * background info fetch. Server operations update memory and the database on success, post
 * EventBus events and deliver callbacks on the main queue. The init block registers with EventBus,
 * so deinit must be called when the manager is dropped.
 */
package com.velrito.turnover.manager.friend

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.isMobile
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.database.AccountDatabase
import com.velrito.turnover.database.Database
import com.velrito.turnover.database.deleteAllFriends
import com.velrito.turnover.database.getAllFriends
import com.velrito.turnover.database.insertOrReplace
import com.velrito.turnover.database.unfriend
import com.velrito.turnover.database.update
import com.velrito.turnover.database.updateInviteRecord
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.deleteVisible
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.account.silentTasker
import com.velrito.turnover.manager.account.socketProvider
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.chat.MessageFactory
import com.velrito.turnover.manager.silenttask.SilentTask
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.model.syncInfo
import com.velrito.turnover.network.http.ApiError
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.bindFriend
import com.velrito.turnover.network.http.deleteFriend
import com.velrito.turnover.network.http.getAllFriends
import com.velrito.turnover.network.http.getFriendsInfo
import com.velrito.turnover.network.http.handleVisionInvite
import com.velrito.turnover.network.http.inviteFriend
import com.velrito.turnover.network.http.replyInvite
import com.velrito.turnover.network.http.request.FriendVisionPermissionParameter
import com.velrito.turnover.network.http.response.FriendResultModel
import com.velrito.turnover.network.http.updateFriendRemark
import com.velrito.turnover.network.websocket.sendApply
import com.velrito.turnover.network.websocket.sendInviteResult

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The constructor id is compared with an invitee's id in inviteFriend to reject self-invites.
 */
class FriendManager(private val id: String) {
    /**
     * Holds every known user, friends and strangers alike. It is replaced wholesale by sync, so it
     * is a var and is read only under locker.
     */
    private var allUsersDic: MutableMap<String, FriendModel>    //所有的聊天对象。 key：用户Id  value：用户信息

    //好友键值对
    private var allFriendsDic: MutableMap<String, FriendModel>    //好友Id为key。在进行好友操作时，也操作该字典。       key：用户Id    value：用户信息

    //好友列表
    var allFriends: MutableList<FriendModel>
        private set
    /**
     * Guards the three collections. It is held only around map and list access, never across
     * database, network or EventBus calls.
     */
    private val locker = Any()
    val db: AccountDatabase

    init {
        // Throws if no account database is open, so the manager can only be built once that
        // database exists.
        db = Database.INSTANCE.account ?: throw NullPointerException()
        val userList = db.getAllFriends()
        allUsersDic = userList.associateByTo(LinkedHashMap(), {it.id})
        // Only types 0 and 1 enter the friend list; type 2 rows stay known as users only.
        allFriends = userList.filter { it.type == 0 || it.type == 1 }.toMutableList()
        allFriendsDic = allFriends.associateByTo(LinkedHashMap(), {it.id})
        // Registration here must be paired with deinit, or the bus keeps this instance alive.
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on whichever thread posted the event. An accepted invite result (record type 0) marks
     * the other party as friend, persists that, queues a full list refresh and sends a greeting in
     * a friend session.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        if (event.action == "WSPackageIntent/INVITE_RESULT") {
            // Only the last record of the list is examined; a non-list obj1 gives null and the
            // event is ignored.
            val record = ((event.obj1 as? List<*>)?.lastOrNull() as InviteRecordModel?)
            if (record != null && record.type == 0) {
                val friend = getFriend(record.anotherOne())
                friend.type = 0
                friend.status = 0
                update(listOf(friend))
                getAllFriendsFromService()
                val session = sessionManager.createSession(record.anotherOne(), ChatType.FRIEND)
                messageManager.send("我们已经成为好友，开始聊天吧！", null, true, 0, false, session)
            }
        }
    }

    /**
     * Never returns null. A cached user with an empty avatar is returned at once while a fetch
     * runs; updateFriendsInfo later merges into that same object through syncInfo. An unknown id
     * matching the current account's phone is built from the account without a network call. Any
     * other unknown id gets an id-only placeholder, which is stored as a non-friend and fetched.
     */
    fun getFriend(byId: String): FriendModel {
        val model = synchronized(locker) {
            allUsersDic[byId]
        }

        //在本地好友列表中查找
        model?.let {
            if (it.info.avatar.isEmpty())  //用户信息不完整，则更新
                getUserInfo(listOf(byId))
            return it
        }

        val curAccount = accountManager.currentAccount
        val newModel: FriendModel
        if (curAccount != null && curAccount.phone == byId) { //如果是自己
            newModel = FriendModel(curAccount)
            addUsers(newModel)
        } else {
            newModel = FriendModel(byId)
            addUsers(newModel)
            getUserInfo(listOf(byId))   //缺省时从网络获取用户数据
        }
        return newModel
    }

    /**
     * Makes no network call. The Boolean tells the caller the info is incomplete: it is true for
     * every new model, including the self case, and for cached models with an empty avatar.
     */
    fun getForceFriend(byId: String, completion: (FriendModel, Boolean) -> Unit) {
        val model = synchronized(locker) {
            allUsersDic[byId]
        }

        //在本地好友列表中查找
        model?.let {
            completion(it, it.info.avatar.isEmpty())
            return
        }

        val curAccount = accountManager.currentAccount
        val newModel: FriendModel
        if (curAccount != null && curAccount.phone == byId) { //如果是自己
            newModel = FriendModel(curAccount)
        } else {
            newModel = FriendModel(byId)
        }
        addUsers(newModel)
        completion(newModel, true)
        return
    }

    //添加用户
    fun add(friends: List<FriendModel>, post: Boolean = true) {
        friends.forEach {
            this.addUsers(it, it.type == 0 || it.type == 1)
        }
        db.insertOrReplace(friends)
        if(post)
            EventBus.getDefault().post(Event(EVENT_FRIEND_LIST_CHANGED))
    }

    //删除好友
    fun delete(friends: List<FriendModel>, post: Boolean = true) {
        friends.forEach {
            it.type = 2
            it.remark = ""
            synchronized(locker) {
                allFriends.removeAll { removeIt -> removeIt.id == it.id }
                allFriendsDic.remove(it.id)
            }
        }
        db.unfriend(friends)
        if(post) {
            EventBus.getDefault().post(Event(EVENT_FRIEND_LIST_CHANGED))
            EventBus.getDefault().post(Event(EVENT_FRIEND_LIST_DELETED, friends))
        }
    }

    //更新用户列表(有更改)
    internal fun update(friends: List<FriendModel>) {
        db.update(friends)
    }

    //更新User表（用户信息更改）
    fun updateFriendsInfo(friendsInfo: List<FriendModel>) {
        val needUpdateGroup = ArrayList<FriendModel>()  //有变化需要与数据库进行更新
        for (item in friendsInfo) {
            val needUpdateOld = synchronized(locker) {
                allUsersDic[item.id]
            }
            if (needUpdateOld != null) {
                needUpdateOld.syncInfo(item)
                needUpdateGroup.add(needUpdateOld)
                EventBus.getDefault().post(Event(EVENT_FRIEND_INFO_CHANGED, needUpdateOld))
            } else {
                this.addUsers(item)
                needUpdateGroup.add(item)
            }
        }
        update(needUpdateGroup)
    }

    //最后更新好友列表，并批量查询好友详细信息（同步方法）
    fun sync(friends: List<FriendResultModel>?) {
        this.db.deleteAllFriends()
        val users = db.getAllFriends()
        synchronized(locker) {
            allUsersDic = users.associateByTo(LinkedHashMap(), {it.id})
            allFriends = users.filter { it.type == 0 || it.type == 1 }.toMutableList()
            allFriendsDic = allFriends.associateByTo(LinkedHashMap(), { it.id })
        }
        if(friends != null) {
            val users = ArrayList<FriendModel>()
            val filterMap = HashMap<String, FriendModel>()
            friends.distinctBy {
                it.friend
            }.forEach {
                if(it.friend.isNotEmpty()) {
                    val model = FriendModel()
                    model.id = it.friend
                    model.type = it.type
                    model.remark = it.remark
                    model.createdTime = it.createdTime
                    model.status = it.status
                    users.add(model)
                    filterMap[model.id] = model
                }
            }
            // Then queues a friend-info task and posts one list-changed event for the whole sync.
            this.add(users, false)

            getFriendsInfo()
        }
        EventBus.getDefault().post(Event(EVENT_FRIEND_LIST_CHANGED))
    }

    /**
     * Queues a silentTasker task of type 1 under a random id; nothing waits for it.
     */
    internal fun getAllFriendsFromService() {
        val task = SilentTask()
        task.id = UUID.randomUUID().toString()
        task.type = 1
        silentTasker.addTask(task)
    }

    //网络请求（异步方法）
    //获取好友列表（同步后台任务，异步前台界面）
    fun getAllFriendsFromService(completion: (ApiResult) -> Unit) {
        // sync runs before completion, so the caller sees updated lists. completion runs on
        // ApiHelper's callback thread, not on the main queue.
        ApiHelper.INSTANCE.getAllFriends { result, models ->
            if(result == ApiResult.SUCCESSFUL)
                this.sync(models)
            completion(result)
        }
    }

    /**
     * Queues a silentTasker task of type 2, used after sync to refresh friend details.
     */
    private fun getFriendsInfo() {
        val task = SilentTask()
        task.id = UUID.randomUUID().toString()
        task.type = 2
        silentTasker.addTask(task)
    }

    fun getFriendsInfo(completion: (Boolean) -> Unit) {
        // The ids are copied under the lock so later list changes do not affect the request. Only
        // friends are queried, not every known user.
        val ids = synchronized(locker) {
            allFriends.map { it.id }
        }
        ApiHelper.INSTANCE.getFriendsInfo(ids) { result, info ->
            if(result == ApiResult.SUCCESSFUL && info != null)
                this.updateFriendsInfo(info)
            // Reports true for any reply except NOT_REACHED, including a server-side failure.
            completion(result != ApiResult.NOT_REACHED)
        }
    }

    //查询用户信息（异步方法）
    fun getUserInfo(ids: List<String>, filter: Int = 0, completion: ((ApiResult, List<FriendModel>?) -> Unit)? = null) {
        ApiHelper.INSTANCE.getFriendsInfo(ids, filter) { result, info ->
            if (result == ApiResult.SUCCESSFUL && info != null)
                this.updateFriendsInfo(info)
            DispatchQueue.main.post {
                completion?.invoke(result, info)
            }
        }
    }

    //删除好友(异步方法)
    fun deleteFriend(id: String, completion: (Boolean, String?) -> Unit) {
        // Resolved before the request, so an unknown id gets a placeholder and an info fetch even
        // if the deletion fails.
        val friend = getFriend(id)
        ApiHelper.INSTANCE.deleteFriend(id) { result, error ->
            val success = result == ApiResult.SUCCESSFUL
            if(success) {
                // On success the friend is removed locally, refresh signals go out for the id and
                // it is dropped from the visible list before the main-queue callback.
                delete(listOf(friend))
                refreshCenter.sendRefresh(listOf(id))
                refreshCenter.sendRefreshUpdateAccount(id)
                accountManager.deleteVisible(listOf(id))
                DispatchQueue.main.post {
                    completion(success, error)
                }
            } else {
                DispatchQueue.main.post {
                    completion(success, error)
                }
            }
        }
    }

    //修改联系人昵称(异步方法)
    fun updateFriendRemark(remark: String, friendId: String, completion: (Boolean, String?) -> Unit) {
        // length counts UTF-16 units. This check fails synchronously on the caller's thread with
        // no request.
        if(remark.length > 15) { completion(false, "昵称不能超过15个字符"); return }
        val friend = getFriend(friendId)
        ApiHelper.INSTANCE.updateFriendRemark(remark, friendId) { result, error ->
            val success = result == ApiResult.SUCCESSFUL
            if(success) {
                friend.remark = remark
                update(listOf(friend))
                EventBus.getDefault().post(Event(EVENT_FRIEND_INFO_CHANGED, friend))
            }
            DispatchQueue.main.post {
                completion(success, error)
            }
        }
    }

    //获取视野权限邀请(异步方法)
    fun handleVisionInvite(target: String, completion: (Boolean, String?) -> Unit) {
        // Captured before the request, because a successful invite can change the target's type.
        val isStranger = getFriend(target).type == 2
        ApiHelper.INSTANCE.handleVisionInvite(target) { result, error ->
            DispatchQueue.main.post {
                val success = result == ApiResult.SUCCESSFUL
                if(success) {
                    refreshCenter.sendRefreshUpdateAccount(target)
                    refreshCenter.sendRefresh(listOf(target))
                    getUserInfo(listOf(target))
                    // A former stranger gets both a queued refresh and a direct list request. The
                    // greeting is sent only if the refreshed model is type 0 or 1.
                    if(isStranger) {
                        getAllFriendsFromService()
                        getAllFriendsFromService {
                            if(it == ApiResult.SUCCESSFUL) {
                                val friend = getFriend(target)
                                if(friend.type == 1 || friend.type == 0) {
                                    val session = sessionManager.createSession(target, ChatType.FRIEND)
                                    messageManager.sendInfoToTarget("我们已经成为好友，开始聊天吧！", session)
                                }
                            }
                        }
                    }
                }
                // Called right after scheduling, before the friend-list refresh completes.
                completion(success, error)
            }
        }
    }

    //是否是好友
    fun isMyFriend(id: String) : Boolean {
        val friend = synchronized(locker) {
            allFriendsDic[id]
        }
        return friend != null && friend.status == 0
    }

    //意愿好友关系
    fun isWishfulFriend(id: String) : Boolean {
        val friend = synchronized(locker) {
            allFriendsDic[id]
        }
        return friend != null && friend.status != 0
    }

    //请求被好友添加
    internal fun requestApply(id: String) {
        val content = (accountManager.currentAccount?.info?.name ?: "")+"请求添加你为好友"
        val session = sessionManager.createSession("<\$applyManage\$>", ChatType.APPLY_MANAGE)
        val message = MessageFactory.create(content, session)
        message.sessionType = session.type
        socketProvider.sendApply(message, session, listOf(id)) {}
    }

    //邀请好友(注册用户)(异步方法)
    fun inviteFriend(friend: FriendModel, content: String, desc: String?, completion: (Boolean, ApiError?) -> Unit) {
        // Checks run in order: mobile format, self-invite, then already a friend (type other than
        // 2 with status 0). Each failure reports synchronously.
        if (!friend.id.isMobile()) { completion(false, ApiError.OTHER.apply { errorMessage = "号码格式错误" }); return }
        if (friend.id == id) { completion(false, ApiError.OTHER.apply { errorMessage = "不能自己邀请自己" }); return }
        if (friend.type != 2 && friend.status == 0) { completion(false, ApiError.OTHER.apply { errorMessage = "TA已经是你的好友了" }); return }
        var content = if (content.isNotEmpty()) content else (accountManager.currentAccount?.info?.name ?: "")+"邀请您成为他的好友"
        // An empty content is replaced with a default line built from the account name.
        ApiHelper.INSTANCE.inviteFriend(friend.id, content) { result, token, error ->
            DispatchQueue.main.post {
                completion(result == ApiResult.SUCCESSFUL, null)
            }
            // The apply request follows whenever a token comes back, on the callback thread rather
            // than the main queue.
            if(token != null)
                requestApply(friend.id)
        }
    }

    //回复邀请（接受/拒绝）(异步方法)
    fun replyInvite(record: InviteRecordModel, accept: Boolean = true, visionPermission: FriendVisionPermissionParameter? = null, completion: (Boolean, String?) -> Unit) {
        ApiHelper.INSTANCE.replyInvite(record.id, accept, visionPermission) { result, error ->
            DispatchQueue.main.post {
                val success = result == ApiResult.SUCCESSFUL
                if (success) {
                    record.status = if (accept) 2 else 1
                    db.updateInviteRecord(record, record.status)
                }
                if (success && accept) {
                    socketProvider.sendInviteResult(record) {  _, _ -> }
                    getAllFriendsFromService()
                    getAllFriendsFromService {
                        val target = record.anotherOne()
                        if (it == ApiResult.SUCCESSFUL) {
                            val friend = getFriend(target)
                            if (friend.type == 1 || friend.type == 0) {
                                val session = sessionManager.createSession(target, ChatType.FRIEND)
                                messageManager.send("我们已经成为好友，开始聊天吧！", null, true, 0, false, session)
                            }
                        }
                    }
                }
                completion(success, error)
            }
        }
    }

    //绑定好友(异步方法)
    fun bindFriend(target: String, completion: (Boolean, String?) -> Unit) {
        ApiHelper.INSTANCE.bindFriend(target) { result, error ->
            DispatchQueue.main.post {
                val success = result == ApiResult.SUCCESSFUL
                if(success) {
                    refreshCenter.sendRefresh(listOf(target))
                    getAllFriendsFromService()
                    getAllFriendsFromService {
                        if(it == ApiResult.SUCCESSFUL) {
                            val friend = getFriend(target)
                            if(friend.type == 1 || friend.type == 0) {
                                val session = sessionManager.createSession(target, ChatType.FRIEND)
                                messageManager.sendInfoToTarget("我们已经成为好友，开始聊天吧！", session)
                            }
                        }
                    }
                }
                completion(success, error)
            }
        }
    }

    //添加用户入口 isFriend: false, 用户 ， true， 好友
    private fun addUsers(element: FriendModel, isFriend: Boolean = false) {
        synchronized(locker) {
            if(allFriendsDic[element.id] == null) {
                allUsersDic[element.id] = element
                if (isFriend) {
                    allFriends.add(0, element)
                    allFriendsDic[element.id] = element
                }
            }
        }
    }

    /**
     * The list-changed event carries no payload, the deleted event carries the deleted list and
     * the info-changed event carries one model.
     */
    companion object {
        const val EVENT_FRIEND_LIST_CHANGED = "event_friend_list_changed"
        const val EVENT_FRIEND_INFO_CHANGED = "event_friend_info_changed"
        const val EVENT_FRIEND_LIST_DELETED = "event_friend_list_deleted"
    }
}
