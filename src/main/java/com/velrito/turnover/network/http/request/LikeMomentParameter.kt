/*
 * Pairs an integer mode with a moment id, storing mode unvalidated.
 */
package com.velrito.turnover.network.http.request

data class LikeMomentParameter(var mode: Int, var momentId: String)
