/*
 * Holds nullable push token, version and device strings, none with defaults.
 */
package com.velrito.turnover.network.http.request

data class RegisterTokenParameter(var pushToken: String?, var version: String?, var device: String?)
