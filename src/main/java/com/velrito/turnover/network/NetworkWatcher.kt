/*
 * Tracks network availability and websocket state, and combines them with a receiving flag into
 * one displayStatus. ConnectivityManager callbacks update networkStatus, while EventBus events
 * from the socket layer update socketStatus and isReceiving. Any real change to one of the three
 * recomputes displayStatus and posts EVENT_CONNECTION_CHANGED. The top-level hasNetwork and
 * hasSocket read the shared instance.
 */
package com.velrito.turnover.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.util.L
import com.velrito.turnover.network.websocket.core.WSState
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

//网络连接状态, 1. 是否有网络， 2. 是否有socket连接

val hasNetwork : Boolean get() = NetworkWatcher.INSTANCE.networkStatus
val hasSocket : Boolean get() = NetworkWatcher.INSTANCE.socketStatus == WSState.OPEN

class NetworkWatcher private constructor(): ConnectivityManager.NetworkCallback() {
    var displayStatus = NetworkDisplayStatus.CONNECTING

    /**
     * setDisplayStatus runs only when the value actually changes, so writing the same value again
     * posts nothing.
     */
    var networkStatus :Boolean by Delegates.observable(false) {
            _, oldValue: Boolean, newValue: Boolean ->
        if (oldValue != (newValue)) {
            setDisplayStatus()
        }
    }

    var socketStatus :WSState by Delegates.observable(WSState.CONNECTING) {
            _, oldValue: WSState, newValue: WSState ->
        if (oldValue != (newValue)) {
            setDisplayStatus()
        }
    }

    private var isReceiving :Boolean by Delegates.observable(false) {
            _, oldValue: Boolean, newValue: Boolean ->
        if (oldValue != (newValue)) {
            setDisplayStatus()
        }
    }

    companion object {
        private const val TAG = "NetworkWatcher"
        const val EVENT_NETWORK_CHANGED = "event_network_changed"
        const val  EVENT_CONNECTION_CHANGED = "event_connection_changed"

        val INSTANCE : NetworkWatcher = Singleton.value
    }

    private object Singleton {
        val value = NetworkWatcher()
    }



    private var mgr : ConnectivityManager? = null

    init {
        mgr = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        mgr?.requestNetwork(NetworkRequest.Builder().build(), this)
        // The flag is seeded from the active network. setDisplayStatus is then called explicitly
        // because the observer fires only on change, and a false value would otherwise leave
        // displayStatus at CONNECTING.
        networkStatus = mgr?.activeNetworkInfo?.isAvailable ?: false
        setDisplayStatus()
        EventBus.getDefault().register(this)
    }

    protected fun finalize() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the posting thread. Events whose obj1 has the wrong type are ignored, and unchanged
     * values are skipped.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event){
        if(event.action == "event_socket_connection_changed"){
            val state = (event.obj1 as? WSState) ?: return
            if(state != socketStatus){
                socketStatus = state
            }
        }else if(event.action == "event_receive_changed"){
            val isReceiving = (event.obj1 as? Boolean) ?: return
            if(isReceiving != this.isReceiving){
                this.isReceiving = isReceiving
            }
        }
    }

    /**
     * The assignment already posts EVENT_CONNECTION_CHANGED through setDisplayStatus, so listeners
     * receive that before EVENT_NETWORK_CHANGED.
     */
    override fun onAvailable(p0: Network) {
        if(!networkStatus){
            networkStatus = true
            EventBus.getDefault().post(Event(EVENT_NETWORK_CHANGED))
        }
    }

    override fun onLost(p0: Network) {
        if(networkStatus){
            networkStatus = false
            EventBus.getDefault().post(Event(EVENT_NETWORK_CHANGED))
        }
    }

    /**
     * Having no network wins over socket state. For example, network true, socket OPEN and not
     * receiving gives CONNECTED, while any non-OPEN socket gives CONNECTING. Every call posts an
     * event, even when the result is unchanged.
     */
    fun setDisplayStatus(){
        displayStatus = when {
            networkStatus.not() -> NetworkDisplayStatus.NONE
            socketStatus == WSState.OPEN -> {
                if( isReceiving) NetworkDisplayStatus.RECEIVING else NetworkDisplayStatus.CONNECTED
            }
            else -> NetworkDisplayStatus.CONNECTING
        }
        L.d(TAG, "当前网络状态: ${displayStatus}")
        //通知连接状态变化
        EventBus.getDefault().post(Event(EVENT_CONNECTION_CHANGED))
    }
}
