/*
 * Request body with nullable name and avatar strings for a circle.
 */
package com.velrito.turnover.network.http.request

data class UpdateCircleInfoParameter(var name: String?, var avatar: String?)
