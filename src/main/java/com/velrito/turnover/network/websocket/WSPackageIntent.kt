package com.velrito.turnover.network.websocket

/**
 *@Description
 *      WebSocket 类型
 */
object WSPackageIntent {
    const val NORMAL_MESSAGE = 0 //普通聊天消息
    const val INVITE = 1 //邀请
    const val INVITE_RESULT = 2 //邀请结果
    const val OPERATION_MESSAGE = 3 //操作消息
    const val REFRESH_HORN = 4 //重新加入喇叭
    const val RTC_AUDIO = 5 //音频信令
    const val RTC_VIDEO = 6 //视频信令
    const val RED_PACKET_RESULT = 7 // 红包相关
    const val PUBLISH = 8 // 匿名发布
    const val REPLY = 9 // 匿名回复
    const val GAME = 10 //游戏
    const val FORCE = 11 // 强制下线
    const val REG_HORN = 12
    const val SERVER = 13 //管理员指令
    const val CONFERENCE = 14 //会议
    const val MRTC = 15 // 会议
    const val ANONYMOUS = 16 // 匿名交易

    const val UNKNOWN = -1

    /**
     * Covers UNKNOWN and every constant above; a new constant beyond 16 also needs this range
     * widened.
     */
    fun contains(value: Int): Boolean = value in -1..16
}
