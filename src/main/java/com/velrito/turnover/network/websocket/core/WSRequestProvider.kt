/*
 * Manages one WebSocket connection for an id: it builds the client, verifies the device, sends
 * requests and tracks them until they are answered, and persists delivery bookkeeping. Outgoing
 * requests go through send() into sendingDic/sendingArray and are written only while the socket is
 * OPEN and authResult is true. Incoming type-1 acknowledgements complete requests through
 * completeRequest(), and type-3 replies set authResult. A Timer and app foreground/background
 * events drive runTimer(), which times out, retries and re-sends queued requests and reconnects
 * when verification stalls. All queue maps are guarded by synchronizing on writeQueue.
 */
package com.velrito.turnover.network.websocket.core

import com.google.gson.reflect.TypeToken
import com.neovisionaries.ws.client.WebSocketError
import com.neovisionaries.ws.client.WebSocketException
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.isAppForeground
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.common.util.L
import com.velrito.turnover.database.CommonDatabase
import com.velrito.turnover.database.Database
import com.velrito.turnover.manager.account.deviceManager
import com.velrito.turnover.network.SecurityPolicy
import com.velrito.turnover.network.hasNetwork
import com.velrito.turnover.network.websocket.WSRequestFactory
import com.velrito.turnover.network.websocket.WSResponseHandler
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class WSRequestProvider<T : WSResponseHandle>(val id:String) {

    companion object {
        const val TAG = "WSRequestProvider"
        /**
         * Milliseconds. Used as both the verification deadline after connecting and the gap before
         * a SENT request is retried; the timer period is RETRY + 2000 = 12000 ms.
         */
        private const val RETRY = 10000L
        /**
         * Milliseconds (5 minutes) a level-0 request may wait after its last send() before it is
         * completed as TIMEOUT.
         */
        private const val TIMEOUT = 300000L
        /**
         * Retry limit that applies only to level-0 requests; other levels are retried without
         * limit.
         */
        private const val RETRY_COUNT = 5
    }

    /**
     * Returns NONE while no client exists, for example before connect() or after deinit().
     */
    val status
        get() = socket?.state ?: WSState.NONE

    /**
     * 用以验证设备是否验证成功
     */
    internal var authResult = false

    /**
     * Lazily bound so that the securityChanged hook reloads SSL into whatever socket is current
     * when the policy changes.
     */
    private val securityPolicy by lazy {
        //安全策略
        SecurityPolicy.INSTANCE.apply {
            securityChanged = { loadSocketSSL() }
        }
    }

    internal var socket: WSClient? = null
    internal var writeQueue = DispatchQueue("WSRequestProvider/writeQueue")
    internal var reconnectQueue = DispatchQueue("WSRequestProvider/reconnectQueue")
    private var sendQueue = DispatchQueue("WSRequestProvider/sendQueue")
    private var callBackQueue = DispatchQueue("WSRequestProvider/callBackQueue")
    internal var providerQueue = DispatchQueue("WSRequestProvider/providerQueue")
    private var urlQueue = DispatchQueue("WSRequestProvider/urlQueue")

    private var timer: Timer? = null
    private var url: String? = null


    // WebSocket请求的回调器
    private var closureDic: MutableMap<String, ((WSResponse) -> Unit)?> = hashMapOf()
    // WebSocket请求的处理器
    internal val responseHandler:WSResponseHandle = WSResponseHandler(this)
    // 数据缓存器
    private val mmkv: MMKV by lazy { MMKV.mmkvWithID(id) }
    // 数据库
    private var db: CommonDatabase? = Database.INSTANCE.common
    // 发送中的请求列表
    private var sendingArray: MutableList<WSRequest>
    // 发送的请求队列
    internal var sendingDic: MutableMap<String, WSRequest>
    // 已返回的请求
    private var receiveIdDic: MutableMap<String, Long>
    // 已读的请求列表
    private var readArray: MutableList<String>

    init {
        // Only requests with level > 0 are written to the database, so those are the only ones
        // restored on start; they are keyed by header id for acknowledgement lookup.
        sendingArray = db!!.getAllRequests().toMutableList()
        sendingDic = sendingArray.map { it.header.id to it }.toMap().toMutableMap()
        val receiveJson = mmkv.decodeString("receiveIdDic", "")
        // Falls back to an empty map when nothing is stored or decoding yields null.
        receiveIdDic = receiveJson?.fromJson(object : TypeToken<HashMap<String, Long>>() {})
        ?: hashMapOf()

        val arrayJson = mmkv.decodeString("readArray", "")
        readArray = arrayJson?.fromJson(object : TypeToken<ArrayList<String>>() {}) ?: arrayListOf()
    }

    /**
     * Unregistering is wrapped because EventBus throws if this instance was never registered.
     */
    fun deinit() {
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
        }
        stopTimer()
        socket?.deinit()
        socket = null
    }

    /**
     * POSTING mode runs the handler on the thread that posted the event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        val mapData = event.action
        when (mapData) {
            "event_application_active" -> {
                socket?.applicationForeground()
                send(WSRequestFactory.createRequestForOnline(id), null)
                responseHandler.handleWhenSocketConnected()
                // Restarts the timer so queued requests are flushed on the first tick.
                startTimer()
            }
            "event_application_passive" -> {
                socket?.applicationBackground()
                send(WSRequestFactory.createRequestForOffline(id), null)
                stopTimer()
                // Received ids are persisted only when the app goes to the background, trimmed to
                // 500 first.
                saveReceiveIdDic()
            }
        }
    }

    internal fun loadSocketSSL() {
        val context = securityPolicy.securityForSocket()
        socket?.loadSSL(context)
    }

    fun connect(url: String, force: Boolean = false) {
        // Same URL without force turns into reconnect(); forced calls from reconnect() skip this
        // branch, which prevents the two methods from calling each other endlessly.
        if (this.url == url && !force) {
            L.i(TAG, "Socket重复连接同一Url")
            reconnect()
            return
        } else if (url.isEmpty()) {
            L.i(TAG, "Socket链接无效")
            return
        } else {
            // Setup proceeds only when the response handler allows a fresh connection.
            if (responseHandler.handleSocketConnect(false)) {
                // clean() sets url to null, so the new url must be assigned after it. With force
                // it also drops every pending request and callback.
                clean(force)
                responseHandler.handleResetSocket()
                synchronized(urlQueue) { this.url = url }
                L.i(TAG, "Socket开始连接Url: ${url}")
                socket?.deinit()
                socket = WSClient(url)
                loadSocketSSL()
                // Without network or while in the background, the client is only created; the
                // reconnect paths try again later.
                if (hasNetwork && isAppForeground) {
                    socket?.connect()
                }
                socket?.receiveError { handleSocket(it) }
                socket?.receiveData {
                    val response = responseHandler.handle(it) ?: return@receiveData
                    // Type 1 acknowledges a sent request, type 3 carries the device verification
                    // result, and anything else goes to the response handler.
                    when (response.header?.type) {
                        1 -> {
                            val requestId = response.header?.id
                            if (requestId != null) {
                                // An acknowledgement whose id is not pending, such as a duplicate
                                // or an already removed request, is ignored.
                                val request = synchronized(writeQueue) { sendingDic[requestId] }
                                if (request != null) {
                                    completeRequest(request, response, WSRequestSendState.SUCCESS)
                                }
                            }
                        }
                        3 -> {
                            val resultCode = deviceManager.authDevice(response)
                            L.i(TAG, "Socket服务器验证结果: ${resultCode}, socket: ${socket.toString()}")
                            authResult = resultCode == 200
                            when (resultCode) {
                                200 -> {
                                    // After verification succeeds, runTimer is run at once on
                                    // providerQueue so requests held back by authResult are sent
                                    // without waiting for the next tick.
                                    providerQueue.postRunnable(Runnable { runTimer() })
                                    responseHandler.handleWhenSocketConnected()
                                }
                                403 -> {
                                    disconnect()
                                }
                                500 -> {
                                    // A 500 result disconnects and then reconnects to repeat
                                    // verification. A 403 result only disconnects.
                                    disconnect { reconnect() }
                                }
                            }
                        }
                        else -> {
                            responseHandler.handle(response)
                        }

                    }
                }
                socket?.listenState {
                    L.i(TAG, "Socket连接状态: ${it}")
                    when (it) {
                        WSState.CLOSED -> {
                            // 等待3s重连一次
                            reconnectQueue.postRunnable(Runnable { reconnect() }, 3000)
                        }
                        WSState.DEAD -> {
                            // 马上重连一次
                            reconnectQueue.postRunnable(Runnable { reconnect() }, 100)
                        }
                        else -> {}
                    }
                }
                startTimer()
                try {
                    EventBus.getDefault().register(this@WSRequestProvider)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * 主动断开链接
     */
    fun disconnect(completion: ((String?) -> Unit)? = null) {
        socket?.disconnect(completion = completion)
    }

    /**
     * 重连
     */
    internal fun reconnect() {
        // Each guard returns silently: a socket that is already open, no network, no url, or the
        // app in the background.
        if (status == WSState.OPEN) return
        if (!hasNetwork) return
        val url = url ?: return
        if (!isAppForeground) return
        L.i(TAG, "开始重连URL: ${this.url}")
        // update() can change url without replacing the client, so a mismatch here builds a new
        // client through a forced connect, which also clears the sending queue.
        if (socket?.url == url) {
            if (responseHandler.handleSocketConnect(true)) {
                socket?.connect()
            }
        } else {
            connect(url, true)
        }
    }

    /**
     * 更新URL
     * @param url: WS地址
     */
    fun update(url: String) {
        synchronized(urlQueue) {
            L.i(TAG, "开始更新URL: ${this.url}>>>$url")
            // Only stores the new url; the live connection is untouched until the next
            // reconnect().
            if (url.isEmpty() || this.url == url) return
            this.url = url
        }

    }


    /**
     * 发送请求
     * @param request: 请求
     * @param completionHandler: 完成闭包
     */
    fun send(request: WSRequest, completionHandler: ((response: WSResponse) -> Unit)?) {
        sendQueue.postRunnable(Runnable {
            // Every call resets waitingTime, so a request re-sent by runTimer gets a fresh TIMEOUT
            // window.
            request.sendState = WSRequestSendState.WAITING
            request.waitingTime = Date().trueTime
            putInSendingQueue(request, completionHandler)
            // The request is always queued first; if the socket is not open and verified, it stays
            // WAITING until runTimer re-sends it.
            if (socket?.state == WSState.OPEN && authResult) {
                if (socket?.send(request.json) == true) {
                    request.sendState = WSRequestSendState.SENT
                    request.sentTime = Date().trueTime
                }
            }
        })
    }

    /**
     * 清理链接
     * @param force: 是否强制
     * @param completion: 完成闭包
     */
    fun clean(force: Boolean, completion: (() -> Unit)? = null) {
        // Clearing url makes reconnect() return early, so no automatic reconnection happens until
        // connect() sets a new url.
        url = null
        stopTimer()
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
        }

        if (force) {
            cleanUpSendingQueue()
        }
        disconnect { completion?.invoke() }
    }

    /**
     * 放入发送队列
     * @param request: 请求
     * @param callback: 回调
     */
    private fun putInSendingQueue(request: WSRequest, callback: ((response: WSResponse) -> Unit)?) {
        synchronized(writeQueue) {
            // A duplicate id keeps the first request object, but the callback below is replaced by
            // the latest one.
            if (sendingDic[request.header.id] == null) {
                sendingDic[request.header.id] = request
                sendingArray.add(request)
                if (request.level > 0) {
                    db?.insert(request)
                }
            }
            closureDic[request.header.id] = callback
        }

    }

    private fun moveOutSendingQueue(request: WSRequest): ((WSResponse) -> Unit)? {
        synchronized(writeQueue) {
            val closure = closureDic[request.header.id]
            // Requests in other states return their callback but stay queued.
            if (request.sendState == WSRequestSendState.SUCCESS || request.sendState == WSRequestSendState.TIMEOUT) {
                // db
                if (request.level > 0 && request.sendState == WSRequestSendState.SUCCESS) {
                    db?.delete(request)
                }
                // sendTimes counts the completions still expected. While it stays above zero the
                // request remains queued and the callback is still returned, so it can fire again
                // on a later completion.
                request.sendTimes--
                if (request.sendTimes > 0) return closure
                sendingDic.remove(request.header.id)
                sendingArray.removeAll { it.header.id == request.header.id }
                closureDic.remove(request.header.id)
            }
            return closure
        }

    }

    private fun cleanUpSendingQueue() {
        synchronized(writeQueue) {
            sendingDic.clear()
            sendingArray.clear()
            closureDic.clear()
        }
    }

    /**
     * 完成请求
     * @param request: WS请求体
     * @param response: WS返回体
     */
    internal fun completeRequest(request: WSRequest, response: WSResponse, state: WSRequestSendState) {
        request.sendState = state
        val closure = moveOutSendingQueue(request)
        // Callbacks run on callBackQueue, off the socket and timer threads.
        callBackQueue.postRunnable(Runnable {
            closure?.invoke(response)
        })
    }

    // MARK: - Timer

    private fun startTimer() {
        try {
            // Stopping first keeps at most one timer alive. The first run is immediate and later
            // runs come every 12000 ms.
            stopTimer()
            timer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        runTimer()
                    }
                }, 0, RETRY + 2000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    /**
     * 轮询
     */
    internal fun runTimer() {
        var connected = status == WSState.OPEN
        var retry = false
        val currentTime = Date().trueTime
        val connectedTime = socket?.connectTime
        if (connected) {
            //Socket得到链接,但链接服务器验证不成功也不超时,服务器验证失败可以选择断开.超时则进行重连动作
            if (!authResult && connectedTime != null && connectedTime > 0) {
                if (currentTime > (connectedTime + RETRY)) {
                    L.i(TAG, "Socket服务器验证超时,尝试重连服务器重新验证")
                    disconnect { reconnect() }
                }
            }
        }
        // Iterates over a snapshot because completeRequest can remove entries from sendingArray
        // during the loop.
        ArrayList(sendingArray).forEach {
            // Example: a level-0 request whose waitingTime is 0 and that is still WAITING or SENT
            // at 300001 is completed as TIMEOUT with a response built from code 999.
            if (it.level == 0 && currentTime > (it.waitingTime + TIMEOUT)) {
                if (it.sendState == WSRequestSendState.WAITING || it.sendState == WSRequestSendState.SENT) {
                    L.i(TAG, "请求即将超时${it.header.id},重试次数${it.retry}")
                    completeRequest(it, responseHandler.handle(999, it), WSRequestSendState.TIMEOUT)
                }
            } else {
                if (connected && currentTime > (it.sentTime + RETRY) && it.sendState == WSRequestSendState.SENT) {
                    if (it.retry < RETRY_COUNT || it.level != 0) {
                        // The retry flag limits each tick to moving at most one stale SENT request
                        // back to WAITING.
                        if (!retry) {
                            it.sendState = WSRequestSendState.WAITING
                            it.refreshRetry()
                            L.i(TAG, "请求即将重试${it.header.id},重试次数${it.retry}")
                            retry = true
                        }
                    }
                }
                if (connected) {
                    // Every WAITING request is re-sent on each connected tick, reusing its stored
                    // callback.
                    if (it.sendState == WSRequestSendState.WAITING) {
                        val closure = synchronized(writeQueue) { closureDic[it.header.id] }
                        send(it, closure)
                    }
                }
            }
        }

    }

    // MARK: - Util

    fun checkExist(id: Any?): Boolean {
        synchronized(writeQueue) {
            // The first sighting of an id records its arrival time and returns false; any later
            // sighting returns true, which marks a duplicate message.
            val id = id as? String ?: return false
            if (receiveIdDic[id] == null) {
                receiveIdDic[id] = Date().trueTime
                return false
            }
            return true
        }

    }

    private fun saveReceiveIdDic() {
        synchronized(writeQueue) {
            // Keeps the 500 newest ids by arrival time. For example, 520 entries drop the 20
            // oldest before saving.
            if (receiveIdDic.size > 500) {
                val delete = receiveIdDic.size - 500
                receiveIdDic.entries.sortedBy { it.value }.take(delete).forEach { receiveIdDic.remove(it.key) }
            }
            mmkv.encode("receiveIdDic", receiveIdDic.toJson())
        }
    }

    fun saveReadArray(array: List<String>) {
        synchronized(writeQueue) {
            readArray = array.toMutableList()
            mmkv.encode("readArray", readArray.toJson())
        }
    }

    fun getReadArray(): List<String> {
        return synchronized(writeQueue) {
            readArray
        }
    }

    private fun handleSocket(e: WebSocketException) {
        L.e(TAG, "Socket错误: [${e.error}] ${e.message}")
        val message = e.message
        // Handshake-related failures reset the security policy, whose change hook then reloads SSL
        // into the socket.
        if ((e.error == WebSocketError.SOCKET_INPUT_STREAM_FAILURE && message?.contains("Handshake failed") == true)
            || e.error == WebSocketError.SSL_HANDSHAKE_ERROR
            || e.error == WebSocketError.OPENING_HANDSHAKE_RESPONSE_FAILURE
        ) {
            securityPolicy.reset()
        }
    }
}
