/*
 * Pairs routing properties with typed content; the no-arg constructor uses WSBodyProp() and null.
 */
package com.velrito.turnover.network.websocket

/**
 *@Description
 *  内容
 */
class WSMessageBody <T> (private var prop: WSBodyProp, private var content: T?) {

    constructor() : this(WSBodyProp(), null)
}
