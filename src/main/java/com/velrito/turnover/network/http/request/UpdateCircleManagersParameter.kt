/*
 * Request body carrying a nullable list of strings named managers.
 */
package com.velrito.turnover.network.http.request

data class UpdateCircleManagersParameter(var managers: List<String>?)
