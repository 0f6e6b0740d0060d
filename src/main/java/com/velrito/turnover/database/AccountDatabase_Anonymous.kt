/*
 * Finds, deletes and saves anonymous state rows keyed by their string id, converting between the
 * stored entity and its model.
 */
package com.velrito.turnover.database

import com.velrito.turnover.manager.anonymous.AnonymousState_
import com.velrito.turnover.manager.anonymous.AnonymousStateModel

/** AnonymousState 表访问入口 */

fun AccountDatabase.getAnonymousState(id: String): AnonymousStateModel?
    = anonymousBox.query().equal(AnonymousState_.id, id).build()
        .findFirst()?.toModel()

/**
 * Removes every row whose id matches, not only the first.
 */
fun AccountDatabase.delete(model: AnonymousStateModel) {
    anonymousBox.query()
        .equal(AnonymousState_.id, model.id)
        .build().remove()
}

fun AccountDatabase.update(model: AnonymousStateModel) {
    // A dbId of 0 makes put insert a new row, so the stored row's dbId is copied in first; for
    // example, an existing row with dbId 7 gets overwritten.
    if (model.dbId == 0L) {
        model.dbId = anonymousBox.query()
            .equal(AnonymousState_.id, model.id).build()
            .property(AnonymousState_.dbId).findLong() ?: 0L
    }
    anonymousBox.put(model.toEntity())
}
