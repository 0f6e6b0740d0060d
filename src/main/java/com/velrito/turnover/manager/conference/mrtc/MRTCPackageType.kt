/*
 * Integer tags stored in MRTCPackage.type that select the payload.
 */
package com.velrito.turnover.manager.conference.mrtc

object MRTCPackageType {
    const val SDP = 0
    const val CANDIDATE = 1
    const val BYE = 2
}
