/*
 * Wraps another OkHttp request body to report upload progress. Each writeTo routes the inner
 * body's bytes through a counting forwarding sink, which calls requestProgress with the running
 * byte total and the content length after every write.
 */
package com.velrito.turnover.network.upload

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

class ProgressRequestBody(private val requestBody: RequestBody,
                          private val requestProgress: (totalBytesWrite: Long, contentLength: Long) -> Unit) : RequestBody() {

    /**
     * Created anew on each writeTo, wrapping the sink passed to that call.
     */
    private var bufferedSink: BufferedSink? = null

    override fun contentType(): MediaType? = this.requestBody.contentType()

    override fun writeTo(sink: BufferedSink) {
        this.bufferedSink = this.sink(sink).buffer()
        this.bufferedSink?.let { this.requestBody.writeTo(it) }
        // Flushing pushes buffered bytes upstream so progress is reported; flush errors are
        // printed and rethrown.
        try {
            this.bufferedSink?.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }

    }

    override fun contentLength() = this.requestBody.contentLength()

    private fun sink(upstream: Sink): Sink {
        return object : ForwardingSink(upstream) {

            /**
             * These counters live in the forwarding sink, so each writeTo starts again from 0
             * bytes.
             */
            var totalBytesWrite = 0L
            var contentLength = 0L

            /**
             * Bytes are counted only after the upstream write returns, so a write that throws is
             * not counted. The content length is fetched on the first write, and fetched again
             * while it stays 0.
             */
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)

                this.totalBytesWrite += byteCount

                if (0L == this.contentLength) {
                    this.contentLength = this@ProgressRequestBody.contentLength()
                }

                requestProgress.invoke(totalBytesWrite, contentLength)
            }

        }
    }
}
