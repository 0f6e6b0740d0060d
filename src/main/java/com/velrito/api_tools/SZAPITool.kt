package com.velrito.api_tools

import com.google.gson.Gson
import com.velrito.turnover.network.OkHttpFactory
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The app's API tool: holds the caller's token, packs request parameters and fetches the client
 * certificate. Requests go to the API host (OkHttpFactory points them at `turnover.server` when set).
 */
object SZAPITool {
    private const val HOST = "http://api.example"
    private var token: String? = null

    fun registerApp(phone: String, token: String) {
        this.token = token
    }

    fun unregisterApp() {
        token = null
    }

    fun token(): String? = token

    fun packaging(timestamp: Long, parts: Array<String>): String = Gson().toJson(parts)

    fun certData(): ByteArray? = fetch(Request.Builder().url("$HOST/cert/data").build())?.toByteArray()

    fun certKey(json: String): String? =
        fetch(Request.Builder().url("$HOST/cert/key").post(json.toRequestBody("application/json; charset=UTF-8".toMediaTypeOrNull())).build())?.utf8()

    private fun fetch(request: Request) = try {
        OkHttpFactory.builder.build().newCall(request).execute().use { if (it.isSuccessful) it.body?.byteString() else null }
    } catch (e: Exception) {
        null
    }
}
