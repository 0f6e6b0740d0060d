/*
 * Maps integer auth result codes to user-facing error messages; SUCCESS and any unrecognised code
 * return null, so null means there is no message to show.
 */
package com.velrito.turnover.manager.device

object AuthResult {
    const val OTHER_LOGIN = 0
    const val SUCCESS = 1
    const val VERSION_INVALID = 2
    const val DEVICE_ID_INVALID = 3
    const val TOKEN_INVALID = 4

    fun getError(result: Int): String? {
        return when(result) {
            OTHER_LOGIN -> "您的账号已在其他设备登录"
            VERSION_INVALID -> "您的应用版本已失效，请更新到最新版"
            DEVICE_ID_INVALID -> "您的登录已失效，请重新登录"
            TOKEN_INVALID -> "账户已过期，请重新登录"
            else -> null
        }
    }
}
