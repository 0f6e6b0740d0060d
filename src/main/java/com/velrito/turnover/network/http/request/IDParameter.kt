/*
 * Wraps one id string in a data class with value equality.
 */
package com.velrito.turnover.network.http.request

data class IDParameter(var id: String)
