/*
 * Connection states shown in the UI, each with a Chinese label from description; NetworkWatcher
 * picks the current one.
 */
package com.velrito.turnover.network

enum class NetworkDisplayStatus{
    NONE, //没有网络(未连接)
    CONNECTING,//有网络，socket正在链接
    CONNECTED,//已经链接socket。
    RECEIVING;//接收状态

    val description : String get() = when(this){
        NONE -> "(未连接)"
        CONNECTING -> "连接中..."
        CONNECTED -> "已连接"
        RECEIVING -> "收取中..."
    }
}
