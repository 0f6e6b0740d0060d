/*
 * Gathers a user's feedback text, contact and image list, while the version, OS and device fields
 * are read once at construction from the app context and Build.
 */
package com.velrito.turnover.network.http.request

import android.os.Build
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.appVersionName

class FeedbackParameter {
    var name = "turnover"
    var content: String? = null     //反映的问题
    var contact: String? = null     //联系方式
    var version: String = appContext.appVersionName
    var osVersion: String = Build.VERSION.SDK_INT.toString()
    var release: String? = Build.VERSION.RELEASE
    /**
     * Manufacturer and model are joined by one space.
     */
    var model: String = Build.MANUFACTURER + " " + Build.MODEL
    var images: List<String>? = null
    var platform: Int = 1
}
