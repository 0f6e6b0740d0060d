/*
 * Sessions are saved keyed by id, patched in place, deleted and listed here. The model writers
 * resolve id to dbId so put replaces an existing row. The field patchers load the stored entity,
 * change it and put it back, and do nothing when no row has that id.
 */
package com.velrito.turnover.database

import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.Session_

fun AccountDatabase.insert(model: SessionModel) {
    if (model.dbId == 0L) {
        model.dbId = sessionBox.query().equal(Session_.id, model.id).build().property(Session_.dbId).findLong() ?: 0L
    }
    sessionBox.put(model.toEntity())
}

/**
 * These are the same steps as insert, so both calls act as an upsert.
 */
fun AccountDatabase.update(model: SessionModel) {
    if (model.dbId == 0L) {
        model.dbId = sessionBox.query().equal(Session_.id, model.id).build().property(Session_.dbId).findLong() ?: 0L
    }
    sessionBox.put(model.toEntity())
}

fun AccountDatabase.update(
    sessionId: String,
    lastInput: String,
    lastInputType: Int,
    readTime: Long,
    atTime: Long
) {
    // Only the first row with this id is changed, and all four fields overwrite the stored values.
    sessionBox.query().equal(Session_.id, sessionId)
        .build()
        .findFirst()
        ?.apply {
            this.lastInput = lastInput
            this.lastInputType = lastInputType
            this.readTime = readTime
            this.atTime = atTime
            sessionBox.put(this)
        }
}

fun AccountDatabase.updateSessionReadTime(sessionId: String, readTime: Long) {
    sessionBox.query().equal(Session_.id, sessionId)
        .build()
        .findFirst()
        ?.apply {
            this.readTime = readTime
            sessionBox.put(this)
        }
}

fun AccountDatabase.deleteSession(sessionId: String) {
    sessionBox.query().equal(Session_.id, sessionId)
        .build()
        .findFirst()
        ?.apply {
            sessionBox.remove(this)
        }
}

fun AccountDatabase.getSession(sessionId: String): SessionModel? {
    return sessionBox.query().equal(Session_.id, sessionId).build().findFirst()?.toModel()
}

fun AccountDatabase.getAllSessions(): List<SessionModel> {
    val models = arrayListOf<SessionModel>()
    sessionBox.query()
        .order(Session_.readTime)
        .build()
        .find()
        .forEach {
            // A session whose id was already collected is a duplicate and gets removed
            if (models.any { s -> s.id == it.id }) {
                sessionBox.remove(it)
            } else {
                val model = it.toModel().apply {
                    unread = getUnreadCount(model = this)
                    lastMessage = getLastMessage(sessionId = id)
                    // An id containing the literal text $secret sets type to 5 only on the
                    // returned model; the stored row is not updated here.
                    if (id.contains("\$secret")) {
                        type = 5
                    }
                }
                models.add(model)
            }
        }
    return models
}
