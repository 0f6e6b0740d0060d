/*
 * Request body holding one non-null integer privacy value for friends.
 */
package com.velrito.turnover.network.http.request

data class UpdateFriendPrivacyParameter(var privacy: Int)
