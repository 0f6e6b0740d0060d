/*
 * Holds the matching faculty names, which the JSON sends under "departments".
 */
package com.velrito.turnover.network.http.response

import com.google.gson.annotations.SerializedName

/**
 * 查询包含关键词的所有院系
 */
class SearchFacultyResultModel {
    @SerializedName("departments")
    var faculties: List<String>? = null
}
