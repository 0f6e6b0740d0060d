/*
 * Wraps an upload reply whose download URL sits inside the nested original result; the companion
 * builds such a reply as JSON from a known URL.
 */
package com.velrito.turnover.network.http.response

import com.google.gson.Gson
import com.velrito.turnover.network.http.ApiResponse

class UploadResultModel {
    var original: UploadResult? = null

    val downloadUrl: String?
        get() = original?.downloadUrl

    companion object {
        /**
         * 根据给定的Url创建 UploadResultModel，并包装成接口返回格式的 JSON
         */
        fun createResultFromUrl(url: String): String {
            val gson = Gson()
            val tempResult = ApiResponse<UploadResultModel>()
            // Sets status 200 so the JSON reads as a successful API response.
            tempResult.status = 200
            val data = UploadResultModel()
            val original = UploadResult()
            original.downloadUrl = url
            data.original = original
            tempResult.data = data
            return gson.toJson(tempResult)
        }
    }
}
