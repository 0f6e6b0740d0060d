/*
 * Wraps a single target string in a data class with value equality.
 */
package com.velrito.turnover.network.http.request

data class HandleVisionInviteParameter(var target: String) {

}
