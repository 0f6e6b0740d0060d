/*
 * Carries name, profilePictureId and cover as nullable strings, so each may be null.
 */
package com.velrito.turnover.network.http.request

data class UpdateInfoParameter(var name: String?, var profilePictureId: String?, var cover: String?)
