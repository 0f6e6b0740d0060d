/*
 * Logs each outgoing request and wraps any request body in a serialized ApiRequest unless the
 * "encryption" header is "no". It then forwards the request down the chain, logs the response body
 * and returns the response unchanged.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.util.L

import java.nio.charset.Charset

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.Buffer

class ApiInterceptor : Interceptor {
    companion object {
        private val UTF8 = Charset.forName("UTF-8")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        L.i("[HTTP]", request.toString())

        val requestBody = request.body
        // Wrap the original body in an ApiRequest unless the request opts out of encryption.
        val response = if (requestBody != null && request.header("encryption") != "no") {
            val buffer = Buffer()
            // The body is copied into an in-memory buffer and read as UTF-8, so the envelope
            // carries the original payload as text.
            requestBody.writeTo(buffer)
            val json = buffer.readUtf8()
            val apiRequest = ApiRequest(json).toJson()
            val body =
                apiRequest.toRequestBody("application/json; charset=UTF-8".toMediaTypeOrNull())

            // The new request keeps the original method and headers; only the body is replaced
            // with the JSON envelope.
            request = request.newBuilder()
                .method(request.method, body)
                .build()
            chain.proceed(request)
        } else {
            chain.proceed(request)
        }

        logResponse(response)
        return response
    }

    private fun logResponse(response: Response) {
        val content = response.body?.let {
            val source = it.source()
            source.request(Long.MAX_VALUE) // Buffer the entire body.
            // The log reads a clone of the buffered bytes, so the body is not consumed and the
            // caller can still read it.
            val buffer = source.buffer.clone()
            buffer.readString(UTF8)
        } ?: response.toString()
        L.i("[HTTP]", content)
    }
}
