/*
 * Wraps the position list, which the JSON sends under "value".
 */
package com.velrito.turnover.network.http.response

import com.google.gson.annotations.SerializedName

data class RecommendPositionInfo(@SerializedName("value") var values: List<RecommendPosition>? = null)
