/*
 * Integer codes for whether an invite is pending, refused or accepted.
 */
package com.velrito.turnover.model

object InviteStatus {

    //Unhandle
    const val UNHANDLE = 0
    //Refuse
    const val REFUSE = 1
    //Accept
    const val ACCEPT = 2
}
