/*
 * Carries a nullable device string, and type defaults to android unless given.
 */
package com.velrito.turnover.network.http.request

data class DeviceInfo(
    val device: String?,
    val type: String = "android"
)
