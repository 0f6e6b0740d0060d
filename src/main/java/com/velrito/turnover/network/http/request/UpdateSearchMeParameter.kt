/*
 * Wraps a single non-null Int searchMe value in a mutable data class.
 */
package com.velrito.turnover.network.http.request

data class UpdateSearchMeParameter (var searchMe: Int)
