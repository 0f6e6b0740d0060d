/*
 * Integer codes telling apart ME and OTHER as a message's source.
 */
package com.velrito.turnover.model.message

object MessageFrom {
    const val ME: Int = 0

    const val OTHER: Int = 1
}
