/*
 * Names the integer review states: rejected, waiting and passed.
 */
package com.velrito.turnover.model.moment

object ReviewStatus {
    const val REJECTED = -1
    const val WAITING = 0
    const val PASS = 2
}
