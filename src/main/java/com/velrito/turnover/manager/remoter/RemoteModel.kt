/*
 * Mutable holder for one item that Remoter handles: an action code, an optional target and url,
 * and push text.
 */
package com.velrito.turnover.manager.remoter

class RemoteModel {

    var id: String = ""

    var action: Int = Action.UNKNOWN

    var target: String? = null

    var url: String? = null

    var createdTime: Long = 0

    var pushTitle: String? = null

    var pushContent: String? = null

    /**
     * Because this defaults to true, Remoter shows a notice whenever pushContent is set.
     */
    var display: Boolean = true
    
    object Action {
        const val UNKNOWN = 0
        const val APPROVED = 1
        const val UPDATE_ACCOUNT = 2
        const val UPDATE_INTEREST = 3
    }

}
