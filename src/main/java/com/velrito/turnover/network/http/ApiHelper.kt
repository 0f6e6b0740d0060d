/*
 * Process-wide holder of the Retrofit ApiService. Requests go through an OkHttpFactory client with
 * ApiInterceptor added, and replies are parsed with the app's shared gson. The base URL is the
 * turnover.server host when that property is set, and the fixed URL otherwise. handleResponse only
 * logs the status code and the error body.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.common.extension.gson
import com.velrito.turnover.common.util.L
import com.velrito.turnover.network.OkHttpFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiHelper {
    private object Singleton {
        val value = ApiHelper()
    }

    companion object {
        val INSTANCE: ApiHelper = Singleton.value
    }

    val service: ApiService = Retrofit.Builder()
        .baseUrl(System.getProperty("turnover.server")?.let { "http://$it/" } ?: "http://api.example/")
        .client(OkHttpFactory.builder.addInterceptor(ApiInterceptor()).build())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ApiService::class.java)

    fun getApiResult(response: ApiResponse<*>?): ApiResult? = response?.apiResult

    fun handleResponse(code: Int, errorBody: String) {
        L.e("[HTTP]", "HTTP $code: $errorBody")
    }
}
