/*
 * Reads a photo wall reply holding moments, recommended moments and position flags under renamed
 * JSON keys.
 */
package com.velrito.turnover.network.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.model.moment.MomentModel

class GetPhotoWallResultModel {
    @SerializedName("momentList")
    var moments: List<MomentModel>? = null

    @SerializedName("recommendPositionInfo")
    var positionsInfo: RecommendPositionInfo? = null

    @SerializedName("recommendList")
    var recommends: List<MomentModel>? = null

    /**
     * Unwraps positionsInfo; null when the reply lacks it or its value list.
     */
    val positions: List<RecommendPosition>?
        get() = positionsInfo?.values
}
