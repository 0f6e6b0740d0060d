/*
 * Wraps a single WebSocket connection with connect and disconnect, a ping/pong liveness check, and
 * state reporting. The socket library's listener callbacks do not act directly; they post their
 * work onto socketQueue. State changes, the stored closures and the ping timers therefore all run
 * in sequence on that queue. Once the socket opens, three pings go out and a timeout is armed;
 * each pong schedules the next ping 5 seconds later, but only while the app is in the foreground.
 * If no pong arrives before the timeout, the client disconnects with DEAD. Every state change goes
 * to the listenState closure and is also posted on EventBus.
 */
package com.velrito.turnover.network.websocket.core

import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import com.neovisionaries.ws.client.WebSocketState
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.common.util.L
import java.util.Date
import javax.net.ssl.SSLContext
import org.greenrobot.eventbus.EventBus

class WSClient(val url: String) : WebSocketAdapter() {
    private val factory: WebSocketFactory
    private var socket: WebSocket

    /**
     * Listener callbacks, ping timers and stored closures run here, so the pending task fields and
     * waitingForPong are changed in sequence.
     */
    private val socketQueue = DispatchQueue("WSClient/socketQueue")
    private val connectQueue = DispatchQueue("WSClient/connectQueue")

    /**
     * Last state reported; callStateChanged compares against it to avoid notifying twice for the
     * same state.
     */
    private var oldState = WSState.NONE
    var state = WSState.NONE
        private set

    /**
     * Set to the trueTime of the moment the state became OPEN, and reset to 0 on every other
     * reported state.
     */
    var connectTime = 0L
        private set
    
    fun deinit() {
        pendingPingTask?.let { socketQueue.cancelRunnable(it) }
        pongTimeoutTask?.let { socketQueue.cancelRunnable(it) }
        socket.disconnect()
        callStateChanged(WSState.CLOSED)

        L.i(TAG, "**********")
    }

    fun loadSSL(ssl: SSLContext) {
        factory.setSSLContext(ssl)
    }

    /**
     * Pings with a 2-second timeout and forces a notification even when the state is unchanged, so
     * listeners re-check after a resume.
     */
    fun applicationForeground() {
        socketQueue.postRunnable {
            sendPing(2)
            callStateChanged(if (socket.isOpen) WSState.OPEN else WSState.DEAD, true)
        }
    }

    /**
     * No new ping gets scheduled after this, because sendPingWithDelay returns early while the app
     * is not in the foreground.
     */
    fun applicationBackground() {
        pendingPingTask?.let { socketQueue.cancelRunnable(it) }
        pongTimeoutTask?.let { socketQueue.cancelRunnable(it) }
    }

    /**
     * When already OPEN, completion gets true without reconnecting; otherwise it replaces any
     * earlier completion and is invoked by onConnected.
     */
    fun connect(completion: ((Boolean) -> Unit)? = null) {
        if (state == WSState.OPEN) {
            socketQueue.postRunnable { completion?.invoke(true) }
            return
        }
        openClosure = completion
        connectQueue.postRunnable { connectInternal() }
    }

    /**
     * Closes with code 1000 and a 100 ms close delay; the ping timeout passes DEAD here instead of
     * the default CLOSED.
     */
    fun disconnect(state: WSState = WSState.CLOSED, completion: ((String?) -> Unit)? = null) {
        closeClosure = completion
        socket.disconnect(1000, null, 100)
        socketQueue.postRunnable {
            callStateChanged(state)

            pendingPingTask?.let { socketQueue.cancelRunnable(it) }
            pongTimeoutTask?.let { socketQueue.cancelRunnable(it) }
            closeClosure?.invoke(null)
            closeClosure = null
        }
    }

    /**
     * Returns false and sends nothing while the socket is not open.
     */
    fun send(text: String) : Boolean {
        if (!socket.isOpen) return false
        L.i(TAG, "SEND: $text")
        socket.sendText(text)
        return true
    }

    /**
     * A socket that has left the CREATED state cannot connect again, so a fresh one is made with
     * recreate() before connecting.
     */
    private fun connectInternal() {
        if (state == WSState.OPEN || socket.state == WebSocketState.CONNECTING) return
        if (socket.state != WebSocketState.CREATED) socket = socket.recreate()
        socket.connectAsynchronously()
        socketQueue.postRunnable { callStateChanged(WSState.CONNECTING) }
    }

    fun listenState(changed: (WSState) -> Unit) {
        stateClosure = changed
    }

    fun receiveData(coming: (String) -> Unit) {
        receiveClosure = coming
    }

    fun receiveError(coming: (WebSocketException) -> Unit) {
        errorClosure = coming
    }

    private var stateClosure: ((WSState) -> Unit)? = null
    private var openClosure: ((Boolean) -> Unit)? = null
    private var closeClosure: ((String?) -> Unit)? = null

    private var receiveClosure: ((String) -> Unit)? = null
    private var errorClosure: ((WebSocketException) -> Unit)? = null

    /**
     * openClosure is invoked but not cleared, so a later reconnect calls it again unless connect()
     * replaces it.
     */
    override fun onConnected(websocket: WebSocket?, headers: MutableMap<String, MutableList<String>>?) {
        socketQueue.postRunnable {
            openClosure?.invoke(true)
            callStateChanged(WSState.OPEN)
            sendPing()
        }
    }

    /**
     * closeClosure receives the error message once and is cleared; errorClosure is called only
     * when a cause is present.
     */
    override fun onError(websocket: WebSocket?, cause: WebSocketException?) {
        socketQueue.postRunnable {
            callStateChanged(WSState.CLOSED)
            pendingPingTask?.let { socketQueue.cancelRunnable(it) }
            pongTimeoutTask?.let { socketQueue.cancelRunnable(it) }
            closeClosure?.invoke(cause?.localizedMessage)
            closeClosure = null
            cause?.let { errorClosure?.invoke(it) }
        }
    }

    override fun onDisconnected(websocket: WebSocket?, serverCloseFrame: WebSocketFrame?, clientCloseFrame: WebSocketFrame?, closedByServer: Boolean) {
        socketQueue.postRunnable {
            callStateChanged(WSState.CLOSED)
            pendingPingTask?.let { socketQueue.cancelRunnable(it) }
            pongTimeoutTask?.let { socketQueue.cancelRunnable(it) }
            closeClosure?.invoke(null)
            closeClosure = null
        }
    }

    override fun onTextMessage(websocket: WebSocket?, text: String?) {
        socketQueue.postRunnable {
            L.i(TAG, "RECEIVE: $text")
            // Messages are logged but dropped unless the state is OPEN.
            if (state != WSState.OPEN) return@postRunnable
            text?.let { receiveClosure?.invoke(it) }
        }
    }

    /**
     * A pong clears the pending-pong flag and starts the next ping cycle.
     */
    override fun onPongFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        socketQueue.postRunnable {
            waitingForPong = false
            sendPingWithDelay()
        }
    }

    /**
     * The state field is always updated, but listeners hear only of a change or a forced call:
     * OPEN followed by OPEN notifies only if force is true.
     */
    private fun callStateChanged(newState: WSState, force: Boolean = false) {
        this@WSClient.state = newState
        if (newState != oldState || force) {
            connectTime = if (newState == WSState.OPEN) Date().trueTime else 0
            oldState = newState
            stateClosure?.invoke(newState)
            EventBus.getDefault().post(Event(EVENT_SOCKET_CONNECTION_CHANGED, state))
        }
    }

    init {
        // The connection timeout is 5000 ms, and the server's hostname is checked against its
        // certificate.
        factory = WebSocketFactory().setConnectionTimeout(CONNECT_TIMEOUT.toInt()).setVerifyHostname(true)
        socket = factory.createSocket(url).addListener(this)
    }

    private var waitingForPong = false

    private var pendingPingTask: Runnable? = null
    private var pongTimeoutTask: Runnable? = null

    /**
     * The new ping is posted before the old one is cancelled, so at most one pending ping is kept
     * in pendingPingTask.
     */
    private fun sendPingWithDelay() {
        if (!appContext.lifecycle.foreground) return
        val runnable = Runnable { sendPing() }
        socketQueue.postRunnable(runnable, 5000)
        pendingPingTask?.let { socketQueue.cancelRunnable(it) }
        pendingPingTask = runnable
    }

    /**
     * Sends three ping frames (0..2 inclusive); timeout is in seconds.
     */
    private fun sendPing(timeout: Int = 5) {
        if (!socket.isOpen) return
        0.rangeTo(2).forEach { _ ->
            socket.sendPing()
        }
        waitingForPong = true
        checkPingTimeout(timeout)
    }

    /**
     * The timeout is in seconds, so 5 means 5000 ms. If no pong has arrived by then, the client
     * disconnects as DEAD. Any earlier timeout task is cancelled and replaced.
     */
    private fun checkPingTimeout(timeout: Int) {
        val runnable = Runnable {
            if (waitingForPong) disconnect(WSState.DEAD)
        }
        socketQueue.postRunnable(runnable, 1000L * timeout)
        pongTimeoutTask?.let { socketQueue.cancelRunnable(it) }
        pongTimeoutTask = runnable
    }

    companion object {
        private const val TAG = "WSClient"

        const val EVENT_SOCKET_CONNECTION_CHANGED = "event_socket_connection_changed"

        private const val CONNECT_TIMEOUT = 5000L
        const val FORCE_TIMEOUT = 100L
    }
}
