/*
 * Carries the new record's id, read from "_id", and its creation time.
 */
package com.velrito.turnover.network.http.response

import com.google.gson.annotations.SerializedName

/**
 * 创建评论或者点赞等请求返回的数据格式
 */
class CreateResultModel {
    @SerializedName("_id")
    var id: String = ""

    var createdTime: Long = 0
}
