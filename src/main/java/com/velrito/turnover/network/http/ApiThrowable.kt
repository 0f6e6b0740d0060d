/*
 * Wraps an ApiError as a Throwable exposing its ordinal and description.
 */
package com.velrito.turnover.network.http

class ApiThrowable(private val error: ApiError) : Throwable() {

    val errorCode = error.ordinal

    override fun getLocalizedMessage(): String? {
            return error.description()
        }

}
