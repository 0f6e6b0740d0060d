/*
 * Supplies the socket and upload addresses for one MMKV store id, and fetches them through
 * ApiHelper. The socket address is cached in MMKV under "socketUri". getSocketUri can therefore
 * hand back the stored value at once and refresh it in the background. A refresh that returns no
 * WSS value is retried after one second. socketUriChanged fires when a refresh replaces a
 * different, earlier address. getUploadUri blocks its caller on a latch until the callback stores
 * the address, then returns it with an http prefix.
 */
package com.velrito.turnover.network.http

import com.tencent.mmkv.MMKV
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UrlProvider(private val id: String) {
    private val mmkv: MMKV by lazy { MMKV.mmkvWithID(id) }
    private val locker = CountDownLatch(1)
    /**
     * Read at construction, which opens the lazy MMKV store right away.
     */
    private var socketUri: String? = mmkv.decodeString("socketUri")
    private var uploadUri: String? = null

    var socketUriChanged: ((String) -> Unit)? = null

    private fun setSocketUriCache(socket: String) {
        val oldSocket = this.socketUri
        mmkv.encode("socketUri", socket)
        this.socketUri = socket

        // A first-ever address raises no change event, and neither does an identical one.
        if (oldSocket != null && oldSocket != socket) {
            this.socketUriChanged?.invoke(socket)
        }
    }

    fun getUploadUri(): String? {
        if (uploadUri != null) {
            return uploadUri?.http
        } else {
            ApiHelper.INSTANCE.getUploadUrl {
                uploadUri = it
                locker.countDown()
            }

            try {
                locker.await()
            } catch (_: Exception) {
            }

            return uploadUri?.http
        }
    }

    fun getSocketUri(retry: Boolean = false, completion: (String) -> Unit) {
        if (socketUri != null) {
            completion.invoke(socketUri!!)
            //use old and get new
            getSocketUriInternal(retry) {}
        } else {
            //must get new
            getSocketUriInternal(retry, completion)
        }
    }

    private fun getSocketUriInternal(retry: Boolean, completion: (String) -> Unit) {
        ApiHelper.INSTANCE.getSocketUrl(id) {
            val wss = it?.WSS
            if (wss != null) {
                setSocketUriCache(wss)
                completion.invoke(wss)
            } else {
                // retry after a second until an address is returned
                GlobalScope.launch(Dispatchers.Unconfined) {
                    kotlinx.coroutines.delay(1000L)
                    getSocketUri(retry, completion)
                }
            }
        }
    }

    fun deinit() {
    }
}
