/*
 * Declares the share operations that QQShare and WXShare implement. A web page icon can be given
 * as a string or as a Bitmap.
 */
package com.velrito.thirdparty.share

import android.graphics.Bitmap

interface Share {
    fun shareText(text: String)
    fun shareImage(path: String)
    fun shareWebPage(url: String, title: String, content: String, icon: String)
    fun shareWebPage(url: String, title: String, content: String, icon: Bitmap)
}
