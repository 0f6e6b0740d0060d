/*
 * Builds login fields and wraps the raw device string, together with the push platform's
 * description, into a DeviceInfo.
 */
package com.velrito.turnover.network.http.request

import com.velrito.push.PushAgent

class LoginParameter(user: String, code: String, deviceInfo: String) {
    var user: String? = null
    var code: String? = null
    var deviceInfo: DeviceInfo?

    init {
        this.user = user
        this.code = code
        this.deviceInfo = DeviceInfo(deviceInfo, PushAgent.INSTANCE.platform.desc)
    }
}
