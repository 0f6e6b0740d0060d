/*
 * Sends shares to QQ through the Tencent SDK. Each share builds a Bundle of request fields and
 * passes it to shareToQQ along with the activity and a single listener that all shares use. The
 * Tencent instance is created once per object, from the activity's application context and a file
 * provider authority.
 */
package com.velrito.thirdparty.share

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle

import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

class QQShare(val activity: Activity) : Share {

    /**
     * Uses the application context rather than the activity for the SDK instance. The activity is
     * passed only at share time.
     */
    private val tencent = Tencent.createInstance(
        "YOUR_QQ_APP_ID",
        activity.applicationContext,
        "com.velrito.turnover.fileprovider"
    )

    private val listener = object : IUiListener {

        override fun onComplete(response: Any) {

        }

        override fun onCancel() {

        }

        override fun onError(e: UiError) {

        }
    }

    override fun shareText(text: String) {
        val params = Bundle()
        params.putInt("req_type", 1)
        params.putString("imageLocalUrl", "path")
        params.putString("appName", "翻面")
        params.putInt("cflag", 2)
        tencent.shareToQQ(activity, params, listener)
    }


    /**
     * The caller's path goes in as imageLocalUrl. Apart from that value and req_type, the fields
     * match the text share.
     */
    override fun shareImage(path: String) {
        val params = Bundle()
        params.putString("imageLocalUrl", path)
        params.putString("appName", "翻面")
        params.putInt("req_type", 5)
        params.putInt("cflag", 2)
        tencent.shareToQQ(activity, params, listener)
    }

    override fun shareWebPage(url: String, title: String, content: String, icon: String) {

    }

    override fun shareWebPage(url: String, title: String, content: String, icon: Bitmap) {

    }

}
