/*
 * Integer status codes for socket responses: HTTP-style 200, 403 and 500, plus error codes 997 to
 * 999.
 */
package com.velrito.turnover.network.websocket.core

object WSResponseCode {
    const val SUCCESS = 200        //请求成功
    const val UNKNOWN_ERROR = 997  //未知错误，一般不会出现，若出现，请联系服务器工作人员
    const val LOGIN_INVALID = 403  //未登录无权限请求
    const val JSON_ERROR = 998     //json解码失败
    const val TIMEOUT = 999        //用于客户端标记，业务服务器不会返回，超时未能发送
    const val RETRY = 500          //重发
}
