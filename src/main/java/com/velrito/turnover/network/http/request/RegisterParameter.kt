/*
 * Bundles user and account info, pairing the device string with the push platform description.
 */
package com.velrito.turnover.network.http.request

import com.velrito.push.PushAgent
import com.velrito.turnover.model.account.AccountInfo

class RegisterParameter(user: String, info: AccountInfo, deviceInfo: String) {
    /**
     * These defaults are replaced at once by init.
     */
    var user: String = ""
    var info: AccountInfo = AccountInfo()

    var deviceInfo: DeviceInfo?

    init
    {
        this.user = user
        this.info = info
        this.deviceInfo = DeviceInfo(deviceInfo, PushAgent.INSTANCE.platform.desc)
    }
}
