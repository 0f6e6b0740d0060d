/*
 * Holds one member's view state: a status, connection and speaking flags, and a WebRTC
 * SurfaceViewRenderer built from the app context. Each observable property calls statusChanged
 * only when its value actually changes, and passes the current status, connection and speaking
 * values together.
 */
package com.velrito.turnover.manager.conference

import com.velrito.turnover.common.extension.appContext
import kotlin.properties.Delegates
import org.webrtc.SurfaceViewRenderer

class ConferenceMemberRender(val id: String) {
    enum class Status {
        WAITING, NORMAL, LEAVE, INACTIVE;

        fun desc(): String? {
            return when (this) {
                WAITING -> "待接听"
                NORMAL -> null
                LEAVE -> "已离开"
                INACTIVE -> "应用退到后台"
            }
        }
    }

    ///{ 状态变化时执行的闭包，参数为状态类型、是否连接及是否说话}()
    var statusChanged: ((status: Status, isConnected: Boolean, isSpeaking: Boolean) -> Unit)? =
        null

    //MARK: 状态变化事件---------------------------
    var status: Status by Delegates.observable(Status.WAITING) { _, old, new ->
        if (old != new) {
            _status = new
            statusChanged?.invoke(_status, _isConnected, isSpeaking)
        }
    }

    var isConnected: Boolean by Delegates.observable(true) { _, old, new ->
        if (old != new) {
            _isConnected = new
            statusChanged?.invoke(_status, _isConnected, isSpeaking)
        }
    }

    var isSpeaking: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            _isSpeaking = new
            statusChanged?.invoke(_status, _isConnected, _isSpeaking)
        }
    }

    var isHost: Boolean = false

    /**
     * Created as soon as the render is constructed; ConferenceMemberRenderManager.clean releases
     * it.
     */
    var renderView: SurfaceViewRenderer =
        SurfaceViewRenderer(appContext) //初始化可渲染类并持有

    //MARK: 内部
    private var _status = Status.WAITING
    private var _isConnected = true
    private var _isSpeaking = false
}
