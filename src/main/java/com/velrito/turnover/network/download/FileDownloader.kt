/*
 * Downloads a URL into a temporary file and reports percent progress along the way. download
 * builds a client whose network interceptor swaps each response body for a ProgressResponseBody,
 * so reading the body with bytes() drives the progress lambda. The bytes are then written to a
 * temp file and passed to completion; on failure, completion gets null and a user-facing message.
 */
package com.velrito.turnover.network.download

import com.velrito.turnover.common.extension.tempPathForExt
import com.velrito.turnover.common.util.L
import com.velrito.turnover.network.OkHttpFactory
import java.io.File
import okhttp3.Request
import okhttp3.Response

class FileDownloader {
    companion object {
        private const val TAG = "FileDownloader"
    }

    fun download(
            url: String,
            progress: ((Int) -> Unit)?,
            completion: (File?, String?) -> Unit
    ) {

        // Turns byte counts into a truncated percent, e.g. 512 of 2048 gives 51200/2048 = 25; a
        // total of 0 or -1 (unknown length) reports nothing.
        val responseProgress: (Long, Long) -> Unit = onProgress@{ progressNum: Long, total: Long ->
            if (total <= 0L) return@onProgress
            val p = progressNum.times(100).div(total)
            L.i(
                    TAG,
                    "${p}%, $progressNum/$total"
            )
            progress?.invoke(p.toInt())
        }

        val client = OkHttpFactory.builder.addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            response.newBuilder().body(
                    ProgressResponseBody(
                            response.body!!,
                            responseProgress
                    )
            ).build()
        }.build()

        // Asks for an uncompressed body so the content length used as the total matches the bytes
        // actually counted.
        val request = Request.Builder()
                .addHeader("Accept-Encoding", "identity")
                .url(url)
                .build()

        try {
            // Blocks the calling thread, and completion runs on that same thread.
            val response = client.newCall(request).execute()
            val data = response.body?.bytes()
            if (!response.isSuccessful || data == null) {
                completion.invoke(null, "服务器错误，请稍后重试")
                return
            }
            logHeaders(response)

            val tempFile = File("".tempPathForExt())
            tempFile.writeBytes(data)
            completion.invoke(tempFile, null)

        } catch (e: Exception) {
            // Any exception from the call, reading the body or writing the file ends here with the
            // network-error message.
            L.e(
                    TAG,
                    e.localizedMessage ?: ""
            )
            completion.invoke(null, "网络错误，请检查您的网络设置")
        }
    }

    private fun logHeaders(response: Response) {
        response.headers.names().forEach {
            L.i(TAG, "$it = ${response.header(it)}")
        }
    }
}
