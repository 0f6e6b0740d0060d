/*
 * Stored form of an invite record. toModel copies every field into a new InviteRecordModel, which
 * is the mutable form that also carries Gson names and helper logic.
 */
package com.velrito.turnover.model

data class InviteRecord(var dbId: Long = 0,
                        var id: String,
                        var originator: String,
                        var acceptor: String,
                        var content: String,
                        var desc: String?,
                        var createdTime: Long,
                        var status: Int,
                        var type: Int,
                        var targetId: String?) {

    /**
     * The model's extra field is not set here, so it stays null after the copy.
     * InviteRecordModel.toEntity is the reverse step.
     */
    fun toModel(): InviteRecordModel {
        return InviteRecordModel().apply {
            this.dbId = this@InviteRecord.dbId
            this.id = this@InviteRecord.id
            this.originator = this@InviteRecord.originator
            this.acceptor = this@InviteRecord.acceptor
            this.content = this@InviteRecord.content
            this.desc = this@InviteRecord.desc
            this.createdTime = this@InviteRecord.createdTime
            this.status = this@InviteRecord.status
            this.type = this@InviteRecord.type
            this.targetId = this@InviteRecord.targetId
        }
    }

}
