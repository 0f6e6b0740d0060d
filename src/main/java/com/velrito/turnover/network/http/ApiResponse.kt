/*
 * Generic envelope of an HTTP reply: a status, a message, a typed payload and a success flag.
 */
package com.velrito.turnover.network.http

class ApiResponse<T> {
    var status: Int = 0
    var message: String? = null
    var data: T? = null
    var success: Boolean = false

    fun getApiResult(): ApiResult = apiResult
}
