package com.velrito.turnover.model.message

/**
 * 回应消息
 */
object MessageROType {
    /**
     * These codes go in MessageROModel.type, so keep the values stable.
     */
    const val UNDEFINE = 0      // 未定义的
    const val REVOKE = 1        // 撤回消息
    const val REVOKE_ALL = 2    // 群撤回消息
    const val BURN = 3          // 阅后即焚
    const val READ = 4          // 已阅读
    const val SCREENSHOT = 5    // 截屏
}
