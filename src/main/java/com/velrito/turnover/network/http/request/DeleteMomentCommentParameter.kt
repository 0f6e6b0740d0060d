/*
 * Pairs a moment id with the id of the comment to delete.
 */
package com.velrito.turnover.network.http.request

data class DeleteMomentCommentParameter( var momentId: String, var commentId: String)
