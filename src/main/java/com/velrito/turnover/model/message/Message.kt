/*
 * Holds one message's fields as a mutable data class and turns it into a MessageModel through
 * toModel, which copies all 22 fields across one at a time.
 */
package com.velrito.turnover.model.message

data class Message(
    var dbId: Long = 0,
    var id:String,
    var version: String,
    var sendTime: Long,
    var readTime: Long,
    var content: String?,
    var url: String?,
    var sessionId: String,
    var sessionType: Int,
    var sender: String,
    var source: Int,
    var status: Int,
    var type: Int,
    var destroy: Int,
    var anonymous: Boolean,
    var urgent: Boolean,
    var describe1: String?,
    var describe2: String?,
    var describe3: String?,
    var describe4: String?,
    var describe5: String?,
    var describe6: String?
) {

    /**
     * Builds a new MessageModel and sets callback.interruptPostStatus to true before the first
     * field copy and back to false after the last, so every copy runs while that flag is set. A
     * field added later must be copied between the two flag writes to run under the same flag.
     */
    fun toModel() = MessageModel().apply {
        callback.interruptPostStatus = true
        dbId = this@Message.dbId
        id = this@Message.id
        version = this@Message.version
        sendTime = this@Message.sendTime
        readTime = this@Message.readTime
        content = this@Message.content
        url = this@Message.url
        sessionId = this@Message.sessionId
        sessionType = this@Message.sessionType
        sender = this@Message.sender
        source = this@Message.source
        status = this@Message.status
        type = this@Message.type
        destroy = this@Message.destroy
        anonymous = this@Message.anonymous
        urgent = this@Message.urgent
        describe1 = this@Message.describe1
        describe2 = this@Message.describe2
        describe3 = this@Message.describe3
        describe4 = this@Message.describe4
        describe5 = this@Message.describe5
        describe6 = this@Message.describe6
        callback.interruptPostStatus = false
    }
}
