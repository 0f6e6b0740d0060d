package com.velrito.turnover.model.account

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "account")
data class Account(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var dbId: Long = 0,
    // 手机号作为用户唯一标识
    @ColumnInfo(name = "phone")
    var phone: String,
    // 个人信息
    @ColumnInfo(name = "info")
    var info: AccountInfo?,
    // 创建时间
    var createdTime: Long,
    // 最后一次登录时间
    var loginTime: Long,
    // 搜索我
    var searchMe: Boolean,
    // 账号类型
    var type: Int,
    // 账号状态
    var status: Int
) {
    /**
     * A null info becomes a blank AccountInfo, so the model's info is never null; token is not
     * stored here and stays null on the result.
     */
    fun toModel(): AccountModel {
        val model = AccountModel()
        model.dbId = dbId
        model.phone = phone
        model.info = (info ?: AccountInfo())
        model.createdTime = createdTime
        model.loginTime = loginTime
        model.searchMe = searchMe
        model.type = type
        model.status = status
        return model
    }
}
