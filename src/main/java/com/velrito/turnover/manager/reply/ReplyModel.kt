package com.velrito.turnover.manager.reply

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.model.moment.CommentModel

import java.util.Date

class ReplyModel {
    /**
     * This is the local row key. Transient keeps it out of Gson JSON.
     */
    @Transient
    var dbId = 0L

    var id = ""

    var createdTime = Date().trueTime

    var type = 0

    var sender = ""

    /**
     * obj holds a CommentModel as JSON under the key "object".
     */
    @SerializedName("object")
    var obj: String? = null

    var targetId: String? = null

    val comment: CommentModel? get() {
        return if (obj != null) {
            obj!!.fromJson(CommentModel::class.java)
        } else {
            null
        }
    }

    fun toEntity(): Reply {
        // The argument order must match the Reply constructor.
        return Reply(
                this.dbId,
                this.id,
                this.createdTime,
                this.type,
                this.sender,
                this.obj,
                this.targetId
        )
    }
}
