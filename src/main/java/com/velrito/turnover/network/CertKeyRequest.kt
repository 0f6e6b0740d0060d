/*
 * Builds the request body for fetching the certificate key: app and OS versions, fixed app and
 * platform names, and a timestamp taken at construction.
 */
package com.velrito.turnover.network

import android.os.Build
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.appVersionName
import com.velrito.turnover.common.extension.trueTime
import java.util.Date

class CertKeyRequest {
    val appVersion : String = appContext.appVersionName
    val osVersion: String = Build.VERSION.RELEASE
    val appId: String = "turnover"
    val timestamp : Long = Date().trueTime
    val platform: String = "android"
}
