/*
 * Builds a request envelope from the app version, the OS release, a fixed app id and platform, a
 * trueTime timestamp and a token from SZAPITool.
 */
package com.velrito.turnover.network.http

import android.os.Build

import com.velrito.api_tools.SZAPITool
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.appVersionName
import com.velrito.turnover.common.extension.trueTime

import java.util.Date

class ApiRequest {

    constructor() {
        this.appVersion = appContext.appVersionName
        this.osVersion = Build.VERSION.RELEASE

        this.appId = "turnover"

        this.timestamp = Date().trueTime
        this.platform = "android"
        this.token = SZAPITool.token()

        this.data = ""
    }

    /**
     * The payload, version, OS, id and platform are passed with the timestamp to
     * SZAPITool.packaging, so those fields must be set before data. The no-argument constructor
     * leaves data empty.
     */
    constructor(parameters: String) {
        this.appVersion = appContext.appVersionName
        this.osVersion = Build.VERSION.RELEASE

        this.appId = "turnover"

        this.timestamp = Date().trueTime
        this.platform = "android"
        this.token = SZAPITool.token()
        this.data = SZAPITool.packaging(this.timestamp, arrayOf(parameters, appVersion, osVersion, appId, platform))
    }

    val appVersion: String
    val osVersion: String
    val appId: String
    val timestamp: Long
    val platform: String
    val token: String?
    val data: String
}
