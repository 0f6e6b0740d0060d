/*
 * JSON-mapped interest group whose id is read from the _id key; toEntity turns it into the
 * Interest data class, and the nested Type and Status objects hold its integer codes.
 */
package com.velrito.turnover.model.interest

import com.google.gson.annotations.SerializedName

class InterestModel {
    /**
     * Gson skips transient fields, so dbId is never read from or written to JSON.
     */
    @Transient
    var dbId: Long = 0
    var type: Int = 0
    @SerializedName("_id")
    var id: String = ""

    var status: Int = Status.ENABLE    //-1停用 1启用

    var name: String = ""

    var remark: String? = null

    var creator: String = ""

    var avatar: String = ""

    var members: ArrayList<String> = arrayListOf()

    var membersInfo: HashMap<String, InterestMemberInfo> = hashMapOf()

    /**
     * Maps a member id to an end time, where -1 means no end, as read by isBanned; blocked below
     * is read the same way by isBlocked.
     */
    var banned: HashMap<String, Long> = hashMapOf()

    var blocked: HashMap<String, Long> = hashMapOf()

    var createdTime: Long = 0    //创建时间

    var updateTime: Long = 0 //更新时间

    fun toEntity(): Interest {
        return Interest(
            dbId,
            id,
            name,
            remark,
            creator,
            avatar,
            members,
            membersInfo,
            createdTime,
            updateTime,
            status,
            type
        )
    }

    object Type {
        const val NORMAL = 0
        const val WAIT = 1
        const val REJECT = 2
        const val PASS = 3  //通过
    }

    object Status {
        const val ENABLE = 1   //正常
        const val DISABLE = -1   //部落停用
    }
}
