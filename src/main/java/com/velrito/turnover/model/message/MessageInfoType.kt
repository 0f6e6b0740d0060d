package com.velrito.turnover.model.message

/**
 * Plain Int constants, not an enum, so any Int passes where these are expected.
 */
object MessageInfoType {
    //普通消息
    const val NORMAL = 0
    //重新编辑
    const val REEDIT = 1
    //邀请
    const val INVITE = 2
    //送花
    const val SEND_FLOWER = 3
    //钱包
    const val WALLET = 4
    //会议
    const val CONFERENCE = 5
    //截屏
    const val SCREENSHOT = 6
}
