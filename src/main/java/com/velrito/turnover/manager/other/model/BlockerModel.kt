/*
 * Pairs a session id with a BlockerType code, defaulting to push blocking.
 */
package com.velrito.turnover.manager.other.model

data class BlockerModel(
    var id: String,
    var type: Int = BlockerType.BLOCK_PUSH
)
