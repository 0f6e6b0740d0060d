/*
 * A refresh record convertible to the Refresh entity; dbId is transient, so Gson skips it.
 */
package com.velrito.turnover.manager.refresh

class RefreshModel {
    @Transient
    var dbId: Long = 0
    var id: String = ""
    var sender: String? = null
    var type: Int = 0

    fun toEntity() = Refresh(dbId, id, sender, type)
}
