/*
 * Username and password pair for a TURN server.
 */
package com.velrito.turnover.manager.conference

class ConferenceTurn {
    /// 用户名
    var username : String = ""
    /// 密码
    var password : String = ""
}
