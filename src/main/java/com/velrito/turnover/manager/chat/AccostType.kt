/*
 * Integer accost-direction codes; AccostManager reads 0 for targets never set.
 */
package com.velrito.turnover.manager.chat

object AccostType {
    const val ALL = 2
    const val TO_ME = 1
    const val FROM_ME = 0
}
