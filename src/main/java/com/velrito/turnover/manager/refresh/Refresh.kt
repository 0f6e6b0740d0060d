/*
 * Holds one refresh record; toModel builds a new RefreshModel and copies each of the four fields
 * into it.
 */
package com.velrito.turnover.manager.refresh

data class Refresh(var dbId: Long = 0,
                   var id: String,
                   var sender: String?,
                   var type: Int) {

    fun toModel(): RefreshModel {
        val ro = RefreshModel()
        ro.dbId = dbId
        ro.id = id
        ro.sender = sender
        ro.type = type

        return ro
    }

}
