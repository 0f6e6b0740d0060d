/*
 * Keeps two per-account lists of blocked session ids, one muting pushes and one blocking messages,
 * in memory and mirrored as JSON strings in an MMKV store named by the constructor id. Every
 * mutation runs under locker and rewrites the matching JSON cache. It then uploads the full
 * combined list through updateBlocker, whose callback reaches the caller on the main queue. sync
 * replaces both lists from server data without uploading.
 */
package com.velrito.turnover.manager.push

import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.other.model.BlockerModel
import com.velrito.turnover.manager.other.model.BlockerType
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.backupBlocker
import com.tencent.mmkv.MMKV

/**
 * 消息屏蔽
 */
class PushBlocker(id: String) {

    private val mmkv: MMKV by lazy { MMKV.mmkvWithID(id) }

    private val locker = Any()

    private var blockPushCache: String    //不同屏蔽方式以 type 区分
        get() = mmkv.decodeString("blockPushSessions") ?: ""
        set(value) = mmkv.encode("blockPushSessions", value)
    /**
     * Loaded once at construction from the stored JSON; when fromJson yields null the list starts
     * empty, and later writes change the list first, then the cache.
     */
    private val blockPushList: ArrayList<String> =
        blockPushCache.fromJson<ArrayList<String>>(object : TypeToken<ArrayList<String>>() {}) ?: ArrayList()

    private var blockMessageCache: String    //不同屏蔽方式以 type 区分
        get() = mmkv.decodeString("blockMessageSessions") ?: ""
        set(value) = mmkv.encode("blockMessageSessions", value)
    private val blockMessageList: ArrayList<String> =
        blockMessageCache.fromJson<ArrayList<String>>(object : TypeToken<ArrayList<String>>() {}) ?: ArrayList()

    /**
     * Replaces both lists from the given models; null leaves them untouched, while an empty list
     * clears both. Example: (a, BLOCK_PUSH), (b, BLOCK_MESSAGE), (c, HIDE) gives push [a] and
     * message [b], and c is dropped. Nothing is uploaded.
     */
    fun sync(blockers: List<BlockerModel>?) {
        blockers ?: return
        synchronized(locker) {
            this.blockPushList.clear()
            this.blockMessageList.clear()
            for (model in blockers) {
                if (model.type == BlockerType.BLOCK_PUSH) {
                    blockPushList.add(model.id)
                } else if (model.type == BlockerType.BLOCK_MESSAGE) {
                    blockMessageList.add(model.id)
                }
            }
            blockPushCache = blockPushList.toJson()
            blockMessageCache = blockMessageList.toJson()
        }
    }

    /**
     * Copies the lists under the lock, then uploads outside it so the network call holds no lock;
     * success means ApiResult.SUCCESSFUL.
     */
    private fun updateBlocker(completion: (success: Boolean, reason: String?) -> Unit) {
        var blockersList: List<BlockerModel>
        synchronized(locker) { blockersList = dicToModels() }
        ApiHelper.INSTANCE.backupBlocker(blockersList) { result, reason ->
            val success = result == ApiResult.SUCCESSFUL
            DispatchQueue.main.post {
                completion(success, reason)
            }
        }
    }

    /**
     * Callers must hold locker. Push entries come first: push [a] and message [b] give (a,
     * BLOCK_PUSH), (b, BLOCK_MESSAGE).
     */
    private fun dicToModels(): List<BlockerModel> {
        val blockers: ArrayList<BlockerModel> = ArrayList()
        for (id in blockPushList) {
            blockers.add(BlockerModel(id, BlockerType.BLOCK_PUSH))
        }
        for (id in blockMessageList) {
            blockers.add(BlockerModel(id, BlockerType.BLOCK_MESSAGE))
        }
        return blockers
    }

    fun blockSessionPush(sessionId: String, completion: (success: Boolean, reason: String?) -> Unit) {
        // An id already blocked reports success at once on the calling thread, with no upload.
        if (isBlockedPush(sessionId)) {
            completion(true, null)
            return
        }
        synchronized(locker) {
            if (!blockPushList.contains(sessionId)) blockPushList.add(sessionId)
            blockPushCache = blockPushList.toJson()
        }
        updateBlocker(completion)
    }

    /**
     * Removing an id not in the list still rewrites the cache and uploads.
     */
    fun unblockSessionPush(sessionId: String, completion: (success: Boolean, reason: String?) -> Unit) {
        synchronized(locker) {
            blockPushList.remove(sessionId)
            blockPushCache = blockPushList.toJson()
        }
        updateBlocker(completion)
    }

    fun isBlockedPush(sessionId: String): Boolean {
        var isBlocked: Boolean
        synchronized(locker) {
            isBlocked = blockPushList.contains(sessionId)
        }
        return isBlocked
    }

    fun blockSessionMessage(sessionId: String, completion: (success: Boolean, reason: String?) -> Unit) {
        if (isBlockedMessage(sessionId)) {
            completion(true, null)
            return
        }
        synchronized(locker) {
            if (!blockMessageList.contains(sessionId)) blockMessageList.add(sessionId)
            blockMessageCache = blockMessageList.toJson()
        }
        updateBlocker(completion)
    }

    fun unblockSessionMessage(sessionId: String, completion: (success: Boolean, reason: String?) -> Unit) {
        synchronized(locker) {
            blockMessageList.remove(sessionId)
            blockMessageCache = blockMessageList.toJson()
        }
        updateBlocker(completion)
    }

    fun isBlockedMessage(sessionId: String): Boolean {
        // Returns from inside the synchronized block, which releases the lock on return.
        synchronized(locker) { return blockMessageList.contains(sessionId) }
    }

    fun deinit() {

    }
}
