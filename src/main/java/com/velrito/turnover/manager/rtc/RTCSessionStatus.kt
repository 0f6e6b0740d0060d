package com.velrito.turnover.manager.rtc

/**
 * Reported to RTCClientDelegate as the call progresses. STANDBY means idle.
 */
enum class RTCSessionStatus {
    STANDBY,    //待命状态 空闲
    CALLING,   //呼叫中  原始状态
    INCOMING,  //呼叫进入 原始状态
    CONNECTING,//连接中
    CONNECTED,//连接成功 可通话
    CLOSED,   //会话关闭
    DISCONNECTED, //断开链接
    FAILED, //链接失败
    REFUSE, //对方拒绝
    BUSY, //对方忙线
    ON_THE_PHONE, //正在通话
    TIMEOUT //超时
}
