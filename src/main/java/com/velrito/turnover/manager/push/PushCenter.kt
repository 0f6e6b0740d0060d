/*
 * Registers the device push token with the server for the current account id. The id and a
 * fingerprint of the last successful registration persist in the Push MMKV store. A shared
 * instance comes from a holder object, and on creation a stored id triggers registration again,
 * skipped when the fingerprint is unchanged.
 */
package com.velrito.turnover.manager.push

import com.velrito.push.PushAgent
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.appVersionName
import com.velrito.turnover.common.util.L
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.registerToken as registerAccountToken
import com.tencent.mmkv.MMKV

class PushCenter {
    companion object {
        val INSTANCE: PushCenter = Singleton.value

        private const val TAG = "PushCenter"
    }

    private object Singleton {
        val value = PushCenter()
    }

    private val mmkv: MMKV by lazy {
        MMKV.mmkvWithID("Push")
    }

    private var verification: String      //最近一次注册成功的 token、版本与平台
        get() = mmkv.decodeString("verification") ?: ""
        set(value) = mmkv.encode("verification", value)

    private var id: String         //当前已提交秘钥用户 id
        get() = mmkv.decodeString("id") ?: ""
        set(value) = mmkv.encode("id", value)

    init {
        if (id.isNotEmpty()) {
            preparePush(id)
        }
    }

    fun preparePush(forId: String) {
        // Switching accounts clears the fingerprint so the new id registers; the same id keeps it.
        if (id != forId) {
            verification = ""
            id = forId
        }
        registerToken()
    }

    fun clean() {
        id = ""
        verification = ""
    }

    private fun registerToken() {
        val token = pushToken
        val versionName = appContext.appVersionName
        val brand = PushAgent.INSTANCE.platform.desc
        // Plain concatenation, e.g. token t, version 1.0, brand x gives t1.0x; a changed part
        // normally changes it and triggers registration.
        val verification = token + versionName + brand
        if (this.verification != verification && id.isNotEmpty()) {
            ApiHelper.INSTANCE.registerAccountToken(id, token, versionName, brand) { result, reason ->
                if (result == ApiResult.SUCCESSFUL) {
                    // Stored only on success, so a failed attempt is retried at the next
                    // preparePush.
                    this.verification = verification
                    L.i(TAG, "register token success: $verification")
                }
            }
        }
        L.i(TAG, "PushToken: $token")
    }

    private val pushToken: String
        get() = PushAgent.INSTANCE.token
}
