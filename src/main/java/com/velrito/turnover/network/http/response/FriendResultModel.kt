/*
 * Holds one friend relation from the server; fields missing from the reply keep their defaults of
 * empty strings, zero or false.
 */
package com.velrito.turnover.network.http.response

class FriendResultModel {
    /**
     * 关系
     */
    var friend: String = ""

    /**
     * 好友备注，可以和自己与好友昵称不同
     */
    var remark: String = ""

    var note: String = ""

    /**
     * 好友状态
     */
    var status: Int = 0

    var type: Int = 0

    var createdTime: Long = 0

    /**
     * 为true隐藏他人视界
     */
    var hideHisVision: Boolean = false

    /**
     * 为true隐藏自己视界
     */
    var hideMyVision: Boolean = false
}
