/*
 * Tagged message: an integer type from Type, where 0 means UNKNOWN, plus optional description
 * text.
 */
package com.velrito.turnover.manager.conference.mrtc

class MRTCMessage {
    object Type {
        const val UNKNOWN = 0
        const val RESIGN_ACTIVE = 1
        const val BECOME_ACTIVE = 2
    }

    var type: Int = 0
    var desc: String? = null

    constructor(type: Int, desc: String? = null) {
        this.type = type
        this.desc = desc
    }
}
