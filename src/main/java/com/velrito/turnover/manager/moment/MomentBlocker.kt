/*
 * Keeps the ids of moments blocked on this device in an MMKV store named by the constructor id.
 * The list is loaded once at construction and rewritten as a whole JSON list on each new block.
 */
package com.velrito.turnover.manager.moment

import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.tencent.mmkv.MMKV

import java.util.ArrayList

/**
 * 用来管理本地已屏蔽的动态
 */
class MomentBlocker(id: String) {
    private val mmkv: MMKV by lazy {
        MMKV.mmkvWithID(id)
    }
    private val blockIds: ArrayList<String>

    init {
        val tmpJson = mmkv.decodeString("MomentBlocker/blockIds", "")
        blockIds = tmpJson.fromJson(object : TypeToken<ArrayList<String>>() {}) ?: arrayListOf()
    }

    fun blockMoment(id: String) {
        // Duplicates are ignored, so ids added here never repeat in the list or in the stored
        // JSON.
        if (isBlocked(id)) return
        blockIds.add(id)
        mmkv.encode("MomentBlocker/blockIds", blockIds.toJson())
    }

    fun isBlocked(id: String): Boolean {
        return blockIds.contains(id)
    }
}
