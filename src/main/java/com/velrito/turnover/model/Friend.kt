/*
 * Stored friend record that becomes a FriendModel through toModel. A null info is replaced by a
 * new AccountInfo, because the model's info cannot be null.
 */
package com.velrito.turnover.model

import com.velrito.turnover.model.account.AccountInfo

data class Friend(
        var dbId: Long = 0,
        var id: String,
        var info: AccountInfo?,
        var remark: String,
        var createdTime: Long,
        var type: Int,
        var status: Int
) {
    fun toModel(): FriendModel {
        val model = FriendModel()
        model.dbId = dbId
        model.id = id
        model.info = info ?: AccountInfo()
        model.remark = remark
        model.createdTime = createdTime
        model.type = type
        model.status = status
        return model
    }
}
