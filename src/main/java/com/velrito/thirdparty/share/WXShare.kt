/*
 * Implements Share for the WX types and keeps the activity it was built with. ShareFactory creates
 * it for both WX share types.
 */
package com.velrito.thirdparty.share

import android.app.Activity
import android.graphics.Bitmap

class WXShare(val activity: Activity) : Share {

    override fun shareText(text: String) {

    }

    override fun shareImage(path: String) {

    }

    override fun shareWebPage(url: String, title: String, content: String, icon: String) {

    }

    override fun shareWebPage(url: String, title: String, content: String, icon: Bitmap) {

    }

}
