/*
 * Mutable data holder mirroring AnonymousStateModel field by field; toModel copies each value and
 * hands over the same members list reference.
 */
package com.velrito.turnover.manager.anonymous

data class AnonymousState(
    var dbId: Long = 0,
    var id: String,
    var createdTime: Long,
    var state: Int,
    var members: ArrayList<String>
) {
    fun toModel(): AnonymousStateModel {
        val model = AnonymousStateModel()
        model.dbId = dbId
        model.id = id
        model.createdTime = createdTime
        model.state = state
        model.members = members
        return model
    }
}
