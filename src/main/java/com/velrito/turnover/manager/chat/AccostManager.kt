/*
 * Keeps three per-target maps: accost type, remaining message count and last friend-request time.
 * Each map is loaded lazily from a JSON string in an MMKV instance named by the constructor id,
 * and every change writes the whole map back. check adjusts the count from a stranger session's
 * messages, and sendMakeFriend allows one request per target per calendar day. Construction
 * registers the instance on the default EventBus, so deinit must be called to unregister it.
 */
package com.velrito.turnover.manager.chat

import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.isSameDay
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.message.MessageModel
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date

class AccostManager(id: String) {
    companion object {
        private const val MAX_MESSAGE_COUNT = 5
    }

    /**
     * Each id gets its own MMKV storage, so managers built with different ids never share maps.
     */
    private val mmkv by lazy { MMKV.mmkvWithID(id) }

    // Per-target dictionaries, persisted as JSON in MMKV
    private val typeDic by lazy {
        // A null result from fromJson falls back to an empty map; each map is read from storage
        // only once per instance.
        typeDicCache.fromJson<HashMap<String, Int>>(object : TypeToken<HashMap<String, Int>>() {}) ?: hashMapOf()
    }
    private val messageCountDic by lazy {
        messageCountDicCache.fromJson<HashMap<String, Int>>(object : TypeToken<HashMap<String, Int>>() {}) ?: hashMapOf()
    }
    private val requestDateDic by lazy {
        requestDateDicCache.fromJson<HashMap<String, Long>>(object : TypeToken<HashMap<String, Long>>() {}) ?: hashMapOf()
    }

    /**
     * Returns an empty string when the key is absent; the setter replaces the whole stored JSON.
     */
    private var typeDicCache: String
        get() = mmkv.decodeString("AccostManager/typeDic") ?: ""
        set(value) = mmkv.encode("AccostManager/typeDic", value)
    private var messageCountDicCache: String
        get() = mmkv.decodeString("AccostManager/messageCountDic") ?: ""
        set(value) = mmkv.encode("AccostManager/messageCountDic", value)
    private var requestDateDicCache: String
        get() = mmkv.decodeString("AccostManager/requestDateDic") ?: ""
        set(value) = mmkv.encode("AccostManager/requestDateDic", value)

    init {
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) = when (event.action) {
        "event_friend_info_changed" -> {
            val allSessions = sessionManager.allSessions
            // Only sessions of type 3 whose friend type is not 2 are updated and cleared.
            allSessions.filter {
                it.type == 3
            }.forEach {
                val friend = friendManager.getFriend(it.target)
                if (friend.type != 2) {
                    sessionManager.updateSession(it, 0)
                    // The entries are removed in memory and the MMKV caches are rewritten.
                    messageCountDic.remove(friend.id)
                    requestDateDic.remove(friend.id)
                    messageCountDicCache = messageCountDic.toJson()
                    requestDateDicCache = requestDateDic.toJson()
                }
            }
        }
        else -> Unit
    }

    fun setAccost(accostType: Int, target: String) {
        // The first type set for a target wins; later calls are ignored and nothing is persisted.
        if (typeDic[target] != null) {
            return
        }
        typeDic[target] = accostType
        typeDicCache = typeDic.toJson()
    }

    fun getAccostType(target: String): Int {
        // Unset targets read as 0, the same value as AccostType.FROM_ME.
        return typeDic[target] ?: 0
    }

    private fun refreshMessageCount(target: String): Int {
        // Resets the target to the maximum of 5 and persists it immediately.
        messageCountDic[target] = MAX_MESSAGE_COUNT
        messageCountDicCache = messageCountDic.toJson()
        return MAX_MESSAGE_COUNT
    }

    private fun reduceMessageCount(target: String): Int {
        // A missing entry is first reset to 5, so the first reduction returns 4; the count has no
        // lower bound and can go negative.
        var count = messageCountDic[target] ?: refreshMessageCount(target)
        count--
        messageCountDic[target] = count
        messageCountDicCache = messageCountDic.toJson()
        return count
    }

    fun getMessageCount(target: String): Int {
        // Reading an unknown target also writes 5 to storage as a side effect.
        return messageCountDic[target] ?: refreshMessageCount(target)
    }

    fun check(messages: List<MessageModel>, session: SessionModel) {
        if (session.type != ChatType.STRANGER) {
            return
        }
        // The first element is treated as the newest. An empty list gives null, which fails the
        // source check and reduces the count.
        val newest = messages.firstOrNull()
        // A newest message with source 1 restores the count to 5; any other source lowers it by
        // one, for example from 5 to 4.
        if (newest?.source == 1) {
            refreshMessageCount(session.target)
        } else {
            reduceMessageCount(session.target)
        }
    }

    fun sendMakeFriend(session: SessionModel): String? {
        if (!canSendFriendRequest(session)) {
            // A non-null return is the error text; null means the request was sent.
            return "今天已经发过好友邀请了"
        }
        val message = MessageFactory.createMakeFriendMessage(session)
        messageManager.send(message, session)
        // The timestamp is recorded only after the send call, and canSendFriendRequest compares it
        // on the next attempt.
        requestDateDic[session.target] = Date().trueTime
        requestDateDicCache = requestDateDic.toJson()
        return null
    }

    fun canSendFriendRequest(session: SessionModel): Boolean {
        // With no record, the stored time is 0, the epoch, which is never the current day, so the
        // first request is allowed.
        return !Date(requestDateDic[session.target] ?: 0L).isSameDay(
            Date(Date().trueTime)
        )
    }

    fun makeFriend(target: String, completion: (success: Boolean, errorMessage: String?) -> Unit) {
        val friend = friendManager.getFriend(target)
        // Any friend type other than 2 fails right away. Type 2 is passed to bindFriend, which
        // receives the caller's completion unchanged.
        if (friend.type != 2) {
            completion(false, "你们已经是好友了")
            return
        }
        friendManager.bindFriend(target, completion)
    }

    fun sendVisionInvite(session: SessionModel) {
        // Unlike friend requests, vision invites have no daily limit and leave no stored record.
        val message = MessageFactory.createVisionInviteMessage(session)
        messageManager.send(message, session)
    }
}
