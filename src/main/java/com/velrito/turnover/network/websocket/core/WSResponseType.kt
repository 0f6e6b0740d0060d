package com.velrito.turnover.network.websocket.core

//服务器接口类型
object WSResponseType {
// 未知类型
    const val UNKNOWN = -1
    //重定向
    const val REDIRECT = 0
    //回调
    const val CALLBACK = 1
    //服务端推送
    const val SERVER_PUSH = 2
    //登陆操作
    const val LOGIN = 3
}
