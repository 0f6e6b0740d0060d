/*
 * Integer sound codes; PushModel maps unrecognised sound strings to RING.
 */
package com.velrito.turnover.manager.push

object  PushSound{
    const val RING = 0
    const val CALL = 1
    const val SILENT = 2
}
