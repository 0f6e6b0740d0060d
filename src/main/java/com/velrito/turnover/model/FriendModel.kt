package com.velrito.turnover.model

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.model.account.AccountModel

class FriendModel {
    /**
     * Gson skips this field, so dbId stays 0 after parsing JSON.
     */
    @Transient
    var dbId: Long = 0
    @SerializedName("user")
    var id: String = ""
    var info: AccountInfo = AccountInfo()
    var remark: String = ""
    var createdTime: Long = 0
    var type: Int = 2
    var status: Int = 0

    constructor()

    constructor(id: String) {
        this.id = id
        this.type = 2
    }

    constructor(account: AccountModel) {
        // This throws if the account has no phone.
        this.id = account.phone!!
        this.info = account.info
        this.type = 3
    }

    fun toEntity(): Friend {
        return Friend(dbId, id, info, remark, createdTime, type, status)
    }

    /**
     * Order of preference is the remark, then the account name, then a placeholder.
     */
    fun getDisplayName(): String {
        return if (remark.isNotEmpty()) {
            remark
        } else if (info.name.isNotEmpty()) {
            info.name
        } else {
            "loading..."
        }
    }
}
