/*
 * Holds a group chat id, nullable content text and a stranger flag.
 */
package com.velrito.turnover.network.http.request

data class JoinCircleParameter(var groupChatId: String, var content: String?, var isStranger: Boolean)
