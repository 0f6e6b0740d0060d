package com.velrito.turnover.network.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.model.CircleModel

/**
 * 申请加入圈子返回的数据模型
 */
data class ApplyJoinResultModel(@SerializedName("groupChatInfo") var circle: CircleModel?)
