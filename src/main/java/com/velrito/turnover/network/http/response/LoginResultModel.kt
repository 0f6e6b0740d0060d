/*
 * Gathers what a login reply returns about the user, their circles, friends, interests and a
 * backup transaction; every field is nullable and stays null when its key is absent.
 */
package com.velrito.turnover.network.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.manager.other.BackupTransaction
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.account.AccountModel
import com.velrito.turnover.model.interest.InterestModel

/**
 * 登录请求结果数据模型
 */
class LoginResultModel {
    var deviceId: String? = null

    var account: AccountModel? = null
    /**
     *登录所返回的手机号
     */
    var phone: String? = null

    /**
     * 自己创建和加入的大圈子
     */
    @SerializedName("groupChatList")
    var circles: List<CircleModel>? = null

    @SerializedName("backupTransaction")
    var backup: BackupTransaction? = null

    @SerializedName("friendList")
    var friends: List<FriendResultModel>? = null

    /**
     * Filled from the "holeList" key, so the JSON name differs from this one.
     */
    @SerializedName("holeList")
    var interests: List<InterestModel>? = null
}
