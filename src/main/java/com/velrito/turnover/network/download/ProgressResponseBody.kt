/*
 * Wraps a ResponseBody so that every read from its source reports the running byte count and the
 * wrapped body's content length to a callback. Length and type pass straight through to the
 * wrapped body.
 */
package com.velrito.turnover.network.download

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressResponseBody(
        private val responseBody: ResponseBody,
        private val responseProgress: (Long, Long) -> Unit
) : ResponseBody() {
    private var bufferedSource: BufferedSource? = null


    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }


    /**
     * Built once and cached, so repeated source() calls share one counting stream and the total
     * keeps growing.
     */
    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            bufferedSource = source(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            var totalBytesRead = 0L
            var contentLength = 0L
            /**
             * Reads of 8192, 8192 and 1000 bytes, then end of stream (-1, counted as 0), report
             * 8192, 16384, 17384 and 17384.
             */
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0L
                if (contentLength == 0L) {
                    contentLength = contentLength()
                }
                responseProgress.invoke(totalBytesRead, responseBody.contentLength())
                return bytesRead
            }
        }
    }
}
