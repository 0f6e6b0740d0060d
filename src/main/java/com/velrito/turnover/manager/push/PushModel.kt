/*
 * Builds a push record from string fields: pushType, action and a non-null sessionType are parsed
 * with toInt, which throws on non-numeric text, and sound maps call and silent to their codes,
 * anything else to RING.
 */
package com.velrito.turnover.manager.push

import java.util.UUID

class PushModel(pushId: String, pushType: String, sessionId: String?, sessionType: String?, sound: String, action: String) {
    var pushId: String = UUID.randomUUID().toString()
    var pushType: Int = PushType.YES
    var sessionId: String? = null
    var sessionType: Int? = null
    var sound: Int
    var action: Int

    init {
        this.pushId = pushId
        this.pushType = pushType.toInt()
        this.sessionId = sessionId
        this.sessionType = sessionType?.toInt()
        this.sound = when(sound) {
            "call" -> PushSound.CALL
            "silent" -> PushSound.SILENT
            else -> PushSound.RING
        }
        this.action = action.toInt()
    }
}
