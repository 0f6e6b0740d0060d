/*
 * Carries the circle from a join resolution reply plus optional extra data.
 */
package com.velrito.turnover.network.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.model.CircleModel

class ResolveJoinResultModel {
    @SerializedName("groupChatInfo")
    var circle: CircleModel? = null

    var extra: ResolveExtraModel? = null

    inner class ResolveExtraModel {
        /**
         * Null when the reply leaves it out.
         */
        var isStranger: Boolean? = null
    }
}
