/*
 * Extension functions on AccountDatabase that save, remove and list SilentTask records in
 * silentTaskBox. Each function converts between model and stored entity with toEntity and toModel.
 */
package com.velrito.turnover.database

import com.velrito.turnover.manager.silenttask.AsyncTask_
import com.velrito.turnover.manager.silenttask.SilentTask

fun AccountDatabase.updateTask(model: SilentTask) {
    // A closed store makes this a no-op. deleteTask and getAllTasks do not make this check.
    if (boxStore.isClosed) {
        return
    }
    // Reuse the stored row id so that put() replaces the existing entry
    if (model.dbId == 0L) {
        model.dbId = silentTaskBox.query().equal(AsyncTask_.id, model.id).build().property(AsyncTask_.dbId).findLong() ?: 0L
    }
    silentTaskBox.put(model.toEntity())
}

fun AccountDatabase.deleteTask(id: String) {
    val task = silentTaskBox.query().equal(AsyncTask_.id, id).build().findFirst()
    if (task != null) {
        silentTaskBox.remove(task)
    }
}

fun AccountDatabase.getAllTasks(): List<SilentTask> {
    return silentTaskBox.query().build().find().map {
        it.toModel()
    }
}
