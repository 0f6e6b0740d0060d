/*
 * Keeps the ids of blocked visions in an MMKV store chosen by the constructor id. The saved JSON
 * list is loaded once, when the object is built. Each new block rewrites the whole list, and
 * lookups scan the list held in memory.
 */
package com.velrito.turnover.manager.vision

import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.tencent.mmkv.MMKV

import java.util.ArrayList

/**
 * 用来管理本地已屏蔽的心动
 */
class VisionBlocker(id: String) {
    private val mmkv: MMKV by lazy {
        MMKV.mmkvWithID(id)
    }
    private val blockIds: ArrayList<String>

    /**
     * Reading the store in init makes the lazy mmkv open at once, when the object is built.
     */
    init {
        val tmpJson = mmkv.decodeString("VisionBlocker/blockIds", "")
        // If decoding gives null, the list starts empty.
        blockIds = tmpJson.fromJson(object : TypeToken<ArrayList<String>>() {}) ?: arrayListOf()
    }

    fun blockVision(id: String) {
        // Skipping ids that are already present keeps each id once and avoids a needless write.
        if (isBlocked(id)) return
        blockIds.add(id)
        mmkv.encode("VisionBlocker/blockIds", blockIds.toJson())
    }

    fun isBlocked(id: String): Boolean {
        return blockIds.contains(id)
    }
}
