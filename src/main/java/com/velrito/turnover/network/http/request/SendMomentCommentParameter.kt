/*
 * Request body pairing a CommentModel with the id of its moment.
 */
package com.velrito.turnover.network.http.request

import com.velrito.turnover.model.moment.CommentModel

data class SendMomentCommentParameter(var comment: CommentModel, var momentId: String)
