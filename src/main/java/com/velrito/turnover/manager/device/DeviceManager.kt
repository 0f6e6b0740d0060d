/*
 * Keeps one device identifier per phone in an MMKV store named after that phone, and checks the
 * auth code in websocket response headers. The first read for a phone with no stored id generates
 * a random UUID and saves it. authDevice returns the header code and posts an EventBus event on
 * 403.
 */
package com.velrito.turnover.manager.device

import com.velrito.turnover.common.Event
import com.velrito.turnover.network.websocket.core.WSResponse
import com.tencent.mmkv.MMKV
import java.util.UUID
import org.greenrobot.eventbus.EventBus

class DeviceManager(val id: String) {
    /**
     * Resolved on first access and cached for this instance, so a later setDeviceId does not
     * change it.
     */
    val deviceId by lazy { deviceId(id) }

    fun authDevice(response: WSResponse): Int {
        response.header?.let {
            val res = it.code
            when(res) {
                403 -> {
                    // 当前设备登录无效
                    EventBus.getDefault().post(Event(EVENT_CURRENT_DEVICE_INVALID, 0))
                }
            }
            return res
        }
        // Returned when the response has no header at all.
        return 997
    }

    fun deinit() {
    }

    companion object {
        const val EVENT_CURRENT_DEVICE_INVALID = "event_current_device_invalid"
        fun deviceId(phone: String): String {
            val m = MMKV.mmkvWithID(phone)
            var deviceId = m.decodeString("deviceId", "")
            // A missing key decodes to the empty default, which triggers creating and storing a
            // new id.
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString()
                m.encode("deviceId", deviceId)
            }
            return deviceId
        }

        /**
         * Overwrites the stored id; instances that already read deviceId keep the old value.
         */
        fun setDeviceId(deviceId: String, phone: String) {
            MMKV.mmkvWithID(phone).encode("deviceId", deviceId)
        }
    }
}
