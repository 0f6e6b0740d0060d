/*
 * Holds one reply record; toModel copies all seven fields into a new ReplyModel, with obj and
 * targetId passed through as nullable values.
 */
package com.velrito.turnover.manager.reply

data class Reply(var dbId: Long = 0,
                 var id: String,
                 var createdTime: Long,
                 var type: Int,
                 var sender: String,
                 var obj: String?,
                 var targetId: String?) {

    fun toModel(): ReplyModel {
        val ro = ReplyModel()
        ro.dbId = dbId
        ro.id = id
        ro.createdTime = createdTime
        ro.type = type
        ro.sender = sender
        ro.obj = obj
        ro.targetId = targetId

        return ro
    }

}
