/*
 * Subtype codes for warning messages: joining, and a new friend.
 */
package com.velrito.turnover.model.message

/**
 * 警告类型
 */
object MessageWarningType {
    const val JOIN = 0            // 入会
    const val NEW_FRIEND = 1      // 新朋友
}
