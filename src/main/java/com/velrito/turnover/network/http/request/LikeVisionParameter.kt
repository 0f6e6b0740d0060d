/*
 * Pairs an integer mode with a vision id, storing mode unvalidated.
 */
package com.velrito.turnover.network.http.request

data class LikeVisionParameter(var mode: Int, var visionId: String)
