/*
 * Stores and queries an account's messages in ObjectBox as extensions on AccountDatabase. Rows are
 * looked up by the message's string id, while dbId is the box's own key; insert resolves one to
 * the other so put overwrites instead of appending. Reads convert entities with toModel, and the
 * field updates edit the fetched entity and put it back. Several queries leave out INFO and SECRET
 * types, which is what latest-message, unread and normal reads share.
 */
package com.velrito.turnover.database

import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.MessageType
import com.velrito.turnover.model.message.Message_
import com.velrito.turnover.model.message.toEntity
import io.objectbox.query.QueryBuilder

fun AccountDatabase.insert(model: MessageModel) {
    // As for sessions, an existing row with this id is replaced rather than duplicated.
    if (model.dbId == 0L) {
        // findLong gives null when no row has this id, leaving 0 so put assigns a fresh key.
        model.dbId = messageBox.query().equal(Message_.id, model.id).build().property(Message_.dbId).findLong() ?: 0L
    }
    // put returns the key it used; writing it back makes later updates of this model hit the same
    // row.
    model.dbId = messageBox.put(model.toEntity())
}

/**
 * A whole-model update goes through insert, so an unknown id creates the row.
 */
fun AccountDatabase.update(model: MessageModel) = insert(model)

fun AccountDatabase.update(messageId: String, status: Int) {
    // An unknown id is ignored; only this field changes, the rest of the stored row stays.
    messageBox.query().equal(Message_.id, messageId).build().findFirst()?.apply {
        this.status = status
        messageBox.put(this)
    }
}

fun AccountDatabase.update(messageId: String, readTime: Long) {
    messageBox.query().equal(Message_.id, messageId).build().findFirst()?.apply {
        this.readTime = readTime
        messageBox.put(this)
    }
}

fun AccountDatabase.updateMessageMedia(model: MessageModel) {
    // Only the fields an upload fills are written; the stored status stays as it is.
    messageBox.query().equal(Message_.id, model.id).build().findFirst()?.apply {
        url = model.url
        content = model.content
        describe1 = model.describe1
        describe2 = model.describe2
        describe3 = model.describe3
        describe4 = model.describe4
        describe5 = model.describe5
        describe6 = model.describe6
        messageBox.put(this)
    }
}

fun AccountDatabase.getMessage(messageId: String): MessageModel? {
    return messageBox.query().equal(Message_.id, messageId).build().findFirst()?.toModel()
}

/**
 * Messages of a session in ascending sendTime. With time, the first count messages sent at or
 * after it; otherwise the latest count messages, before soonerThanTime when given. A null count
 * takes all.
 */
fun AccountDatabase.getMessages(
    sessionId: String,
    count: Int?,
    messageTypes: List<Int>? = null,
    soonerThanTime: Long? = null,
    time: Long? = null,
    normal: Boolean = false
): MutableList<MessageModel> {
    val builder = messageBox.query().equal(Message_.sessionId, sessionId)
    messageTypes?.let { builder.`in`(Message_.type, it.toIntArray()) }
    if (normal) {
        builder.notEqual(Message_.type, MessageType.INFO.toLong()).notEqual(Message_.type, MessageType.SECRET.toLong())
    }
    soonerThanTime?.let { builder.less(Message_.sendTime, it) }
    time?.let { builder.greaterOrEqual(Message_.sendTime, it) }
    // Ascending when reading forward from time; otherwise descending so the limit keeps the newest
    // rows, which the reverse below puts back in ascending order. E.g. count 20 with
    // soonerThanTime yields the 20 messages just before it, oldest first.
    builder.order(Message_.sendTime, if (time != null) 0 else QueryBuilder.DESCENDING)
    // ObjectBox treats a limit of 0 as no limit, so a null count returns every match.
    val found = builder.build().find(0, count?.toLong() ?: 0)
    if (time == null) found.reverse()
    return found.mapTo(arrayListOf()) { it.toModel() }
}

fun AccountDatabase.getNormalMessages(
    sessionId: String,
    count: Int?,
    messageTypes: List<Int>? = null,
    soonerThanTime: Long? = null
): MutableList<MessageModel> = getMessages(sessionId, count, messageTypes, soonerThanTime, null, true)

/**
 * With a null count and ascending order this returns every message from startTime on.
 */
fun AccountDatabase.getConferenceMessages(sessionId: String, startTime: Long): MutableList<MessageModel> =
    getMessages(sessionId, null, time = startTime)

fun AccountDatabase.searchMessages(text: String, index: Int, sessionId: String): List<MessageModel> {
    // Text messages only, newest first, 30 a page from index.
    return messageBox.query().equal(Message_.sessionId, sessionId)
        .equal(Message_.type, MessageType.TEXT.toLong())
        .contains(Message_.content, text)
        .order(Message_.sendTime, QueryBuilder.DESCENDING)
        .build().find(index.toLong(), 30).map { it.toModel() }
}

fun AccountDatabase.getLastMessage(sessionId: String): MessageModel? {
    // Uses the same normal-message filter as getUnreadCount, so INFO and SECRET rows are not
    // returned as a session's latest.
    return messageBox.query().equal(Message_.sessionId, sessionId)
        .notEqual(Message_.type, MessageType.INFO.toLong()).notEqual(Message_.type, MessageType.SECRET.toLong())
        .order(Message_.sendTime, QueryBuilder.DESCENDING)
        .build().findFirst()?.toModel()
}

/**
 * Source 1 marks a received message; one sent exactly at readTime is not counted.
 */
fun AccountDatabase.getUnreadCount(model: SessionModel): Int {
    // Received normal messages sent after the session was last read.
    return messageBox.query().equal(Message_.sessionId, model.id)
        .equal(Message_.source, 1L)
        .greater(Message_.sendTime, model.readTime)
        .notEqual(Message_.type, MessageType.INFO.toLong()).notEqual(Message_.type, MessageType.SECRET.toLong())
        .build().count().toInt()
}

fun AccountDatabase.deleteMessages(messageIds: List<String>) {
    // Returns early on a closed store or an empty list, before building the in-query.
    if (boxStore.isClosed || messageIds.isEmpty()) return
    messageBox.query().`in`(Message_.id, messageIds.toTypedArray()).build().remove()
}

fun AccountDatabase.deleteMessages(sessionId: String) {
    messageBox.query().equal(Message_.sessionId, sessionId).build().remove()
}

fun AccountDatabase.deleteMessages(sessionId: String, soonerThanTime: Long) {
    // Strictly before: a message sent exactly at soonerThanTime is kept.
    messageBox.query().equal(Message_.sessionId, sessionId).less(Message_.sendTime, soonerThanTime).build().remove()
}

fun AccountDatabase.deleteDestroyedMessages(sessionIds: List<String>) {
    // The query narrows to read messages with a timer; isDestroyed on the model decides the rest
    // in memory before the matching entities are removed.
    if (boxStore.isClosed || sessionIds.isEmpty()) return
    // Burn-after-reading messages whose countdown has run out.
    messageBox.remove(messageBox.query().`in`(Message_.sessionId, sessionIds.toTypedArray())
        .greater(Message_.destroy, 0L)
        .notEqual(Message_.readTime, 0L)
        .build().find().filter { it.toModel().isDestroyed() })
}

fun AccountDatabase.moveMessages(fromSessionId: String, to: SessionModel) {
    // The found entities keep their dbId, so put rewrites them in place under the new session id
    // and type.
    messageBox.put(messageBox.query().equal(Message_.sessionId, fromSessionId).build().find().onEach {
        it.sessionId = to.id
        it.sessionType = to.type
    })
}
