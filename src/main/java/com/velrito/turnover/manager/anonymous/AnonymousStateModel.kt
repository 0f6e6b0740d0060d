/*
 * Model counterpart of AnonymousState with default values; toEntity builds the data class back,
 * passing the members list by reference.
 */
package com.velrito.turnover.manager.anonymous

class AnonymousStateModel {
    object State {
        const val OPEN = 1
        const val CLOSE = 0
    }

    @Transient
    var dbId = 0L

    var id = ""
    var createdTime = 0L
    var state = 0
    var members = arrayListOf<String>()

    fun toEntity(): AnonymousState {
        return AnonymousState(dbId, id, createdTime, state, members)
    }
}
