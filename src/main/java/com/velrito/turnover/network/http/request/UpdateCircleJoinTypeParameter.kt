/*
 * Request body holding one nullable integer join type for a circle.
 */
package com.velrito.turnover.network.http.request

data class UpdateCircleJoinTypeParameter(var joinType: Int?)
