/*
 * Holds the matching school names, which the JSON sends under "schoolList".
 */
package com.velrito.turnover.network.http.response

import com.google.gson.annotations.SerializedName

/**
 * 查询包含关键词的所有中学
 */
class SearchMiddleSchoolResultModel {
    @SerializedName("schoolList")
    var schools: List<String>? = null
}
