/*
 * Request body holding one nullable integer anonymous setting for a circle.
 */
package com.velrito.turnover.network.http.request

data class UpdateCircleAnonymousParameter(var anonymous: Int?)
