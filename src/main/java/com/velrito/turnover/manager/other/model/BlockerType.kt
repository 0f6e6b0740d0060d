/*
 * Integer block kinds; PushBlocker's sync keeps only BLOCK_PUSH and BLOCK_MESSAGE.
 */
package com.velrito.turnover.manager.other.model

object  BlockerType {
    const val BLOCK_PUSH = 0
    const val BLOCK_MESSAGE = 1
    const val HIDE = 2
}
