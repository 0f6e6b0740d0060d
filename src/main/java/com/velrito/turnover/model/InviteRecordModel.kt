/*
 * Mutable invite record that Gson reads and writes and that converts to and from the InviteRecord
 * entity. toEntity and copy move the same ten fields and leave extra out. isExpired measures age
 * from createdTime in milliseconds. anotherOne picks the other party by comparing against the
 * current account's phone.
 */
package com.velrito.turnover.model

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.manager.account.accountManager
import java.util.Date

class InviteRecordModel {

    //Invite record id
    @Transient
    var dbId = 0L
    //Invite record server generated unique id
    @SerializedName("_id") var id = ""

    //Invite originator
    var originator = ""

    //Invite acceptor
    var acceptor = ""

    //Invite content
    var content = ""

    //Invite record desc
    var desc: String? = null

    //Invite record created time
    var createdTime =  0L

    //Invite record status
    var status =  0

    //Invite record type
    var type = InviteKind.UNKNOWN

    //Invite target id
    var targetId: String? = null

    /**
     * Nested invite data. Its targetId is separate from the top-level targetId field.
     */
    var extra: Extra? = null
    inner class Extra {
        var isStranger = false
        var targetId: String? = null
    }

    /**
     * Expires 86,400,000 ms (24 h) after createdTime. Created at 1,000 ms, it is still valid at
     * 86,401,000 and expired at 86,401,001.
     */
    fun isExpired(): Boolean {
        val now = Date().trueTime
        return now > createdTime + 24 * 60 * 60 * 1000
    }

    fun toEntity(): InviteRecord {
        return InviteRecord(dbId, id, originator, acceptor, content, desc, createdTime, status, type, targetId)
    }

    /**
     * Returns acceptor only when the current account's phone equals originator. With no signed-in
     * account or a phone mismatch, it returns originator.
     */
    fun anotherOne(): String {
        return if (accountManager.currentAccount?.phone == originator) acceptor else originator
    }

    fun copy(): InviteRecordModel {
        return InviteRecordModel().apply {
            dbId = this@InviteRecordModel.dbId
            id = this@InviteRecordModel.id
            originator = this@InviteRecordModel.originator
            acceptor = this@InviteRecordModel.acceptor
            content = this@InviteRecordModel.content
            desc = this@InviteRecordModel.desc
            createdTime = this@InviteRecordModel.createdTime
            status = this@InviteRecordModel.status
            type = this@InviteRecordModel.type
            targetId = this@InviteRecordModel.targetId
        }
    }

}
