package com.velrito.turnover.network.http.request

/**
 * Both image and classId are non-null; nothing is validated here.
 */
data class ReapplyClassParameter(var image: String, var classId: String)
