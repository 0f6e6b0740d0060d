/*
 * Stored chat session entity. toModel copies all eleven constructor fields into a new
 * SessionModel.
 */
package com.velrito.turnover.model

/**
 * dbId defaults to 0, so a session can be built before it has a stored id. Every other field must
 * be passed explicitly.
 */
data class Session(var dbId: Long = 0,
                   var id: String,
                   var target: String,
                   var type: Int,
                   var readTime: Long,
                   var lastInput: String,
                   var lastInputType: Int,
                   var destroy: Int,
                   var anonymous: Boolean,
                   var urgent: Boolean,
                   var atTime: Long) {

    /**
     * Field-by-field copy. Any SessionModel property not set here keeps whatever value
     * SessionModel's constructor gives it.
     */
    fun toModel(): SessionModel {
        return SessionModel().apply {
            this.dbId = this@Session.dbId
            this.id = this@Session.id
            this.target = this@Session.target
            this.type = this@Session.type
            this.readTime = this@Session.readTime
            this.lastInput = this@Session.lastInput
            this.lastInputType = this@Session.lastInputType
            this.destroy = this@Session.destroy
            this.anonymous = this@Session.anonymous
            this.urgent = this@Session.urgent
            this.atTime = this@Session.atTime
        }
    }

}
