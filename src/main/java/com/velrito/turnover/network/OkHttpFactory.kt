/*
 * Builds OkHttp clients with a 15 s connect timeout and 30 s read and write timeouts. builder
 * returns a new configured builder on every read, so a caller can add interceptors without
 * affecting other callers. When the turnover.server property is set, each request is rewritten to
 * plain http on that host and port. The image and upload clients are each built lazily, once.
 */
package com.velrito.turnover.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object OkHttpFactory {
    val builder: OkHttpClient.Builder
        get() = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .apply {
                // turnover.server ("host:port") points every request at the stand-in server
                System.getProperty("turnover.server")?.let { "http://$it/".toHttpUrl() }?.let { server ->
                    addInterceptor { chain ->
                        val url = chain.request().url.newBuilder().scheme("http").host(server.host).port(server.port).build()
                        chain.proceed(chain.request().newBuilder().url(url).build())
                    }
                }
            }

    val imageClient: OkHttpClient by lazy { builder.build() }

    private val upload: OkHttpClient by lazy { builder.build() }

    fun getUploadClient() = upload
}
