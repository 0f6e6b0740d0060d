/*
 * App-side account object that Gson serializes, with phone under the key "user" and with dbId and
 * loginTime left out; toEntity turns it into a Room Account.
 */
package com.velrito.turnover.model.account

import com.google.gson.annotations.SerializedName

class AccountModel() {
    @Transient
    var dbId : Long = 0
    // 手机号作为用户唯一标识
    @SerializedName("user")
    var phone: String = ""
    // 用户信息
    var info: AccountInfo = AccountInfo()
    // 创建时间
    var createdTime: Long = 0
    // 最后一次登录时间
    @Transient
    var loginTime: Long = 0
    // 搜索我
    var searchMe: Boolean = true
    // 账号类型
    var type: Int = Type.WAIT
    // 账号状态
    var status: Int = Status.ENABLE

    /**
     * Account has no token column, so toEntity drops this value.
     */
    var token: String? = null

    /**
     * Runs the no-arg constructor first, so info already exists before name, avatar and cover are
     * set on it.
     */
    constructor(phone:String, name:String, avatar:String, cover:String):this() {
        this.phone = phone
        this.info.name = name
        this.info.avatar = avatar
        this.info.cover = cover
    }

    fun toEntity(): Account {
        return Account(dbId,phone,info, createdTime, loginTime, searchMe, type, status)
    }

    object Type {
        const val WAIT = 0
        const val REJECT = 1
        const val PASS = 2
    }

    object Status {
        const val DISABLE = 0
        const val ENABLE = 1
    }
}
