/*
 * Picks a Share implementation from an integer share type when it is built, then forwards share
 * calls to it. QQ maps to QQShare. Both WX types map to WXShare, which is not told the type, so
 * those two behave the same.
 */
package com.velrito.thirdparty.share

import android.app.Activity
import android.graphics.Bitmap

class ShareFactory(activity: Activity, shareType: Int) {

    companion object {
        const val SHARE_TYPE_QQ = 0
        const val SHARE_TYPE_WX_IM = 1
        const val SHARE_TYPE_WX_TIMELINE = 2
    }

    /**
     * Stays unassigned for any type other than the three constants. In that case the first share
     * call throws UninitializedPropertyAccessException.
     */
    private lateinit var share: Share

    init {
        when (shareType) {
            SHARE_TYPE_QQ -> {
                share = QQShare(activity)
            }
            SHARE_TYPE_WX_IM -> {
                share = WXShare(activity)
            }
            SHARE_TYPE_WX_TIMELINE -> {
                share = WXShare(activity)
            }
        }
    }


    fun shareText(text: String) {
        share.shareText(text)
    }

    fun shareImage(path: String) {
        share.shareImage(path)
    }

    fun shareWebPage(url: String, title: String, content: String, path: String) {
        share.shareWebPage(url, title, content, path)
    }

    fun shareWebPage(url: String, title: String, content: String, bitmap: Bitmap) {

    }

}
