/*
 * Wraps the RPVerify identity SDK in one shared instance. initialize hands the Application to the
 * SDK. start and startByNative each run a verification for a token. On finish, they pass only the
 * code and message to a Kotlin callback and drop the RPResult.
 */
package com.velrito.thirdparty.rpverify

import android.app.Application
import android.content.Context

import com.alibaba.security.realidentity.RPEventListener
import com.alibaba.security.realidentity.RPResult
import com.alibaba.security.realidentity.RPVerify

class RPVerifyAgent {

    companion object {
        val INSTANCE = Singleton.value
    }

    private object Singleton {
        val value = RPVerifyAgent()
    }

    fun initialize(context: Application) {
        RPVerify.init(context)
    }

    fun start(context: Context, verifyToken: String, completion: (code: String?, reason: String?) -> Unit) {
        RPVerify.start(context, verifyToken, object : RPEventListener() {
            override fun onFinish(auditResult: RPResult?, code: String?, msg: String?) {
                completion(code, msg)
            }
        })
    }

    /**
     * Works like start but uses the SDK's native entry point. The callback gets the same code and
     * message pair.
     */
    fun startByNative(context: Context, verifyToken: String, completion: (code: String?, reason: String?) -> Unit) {
        RPVerify.startByNative(context, verifyToken, object : RPEventListener() {
            override fun onFinish(auditResult: RPResult?, code: String?, msg: String?) {
            completion(code, msg)
            }
        })
    }

}
