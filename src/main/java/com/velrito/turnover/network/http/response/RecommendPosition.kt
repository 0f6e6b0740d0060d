/*
 * Pairs a named position with its flag; defaults are empty and false.
 */
package com.velrito.turnover.network.http.response

data class RecommendPosition(var position: String = "", var value: Boolean = false)
