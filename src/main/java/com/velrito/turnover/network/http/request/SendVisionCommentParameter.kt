/*
 * Request body pairing a CommentModel with the id of its vision.
 */
package com.velrito.turnover.network.http.request

import com.velrito.turnover.model.moment.CommentModel

data class SendVisionCommentParameter(var comment: CommentModel, var visionId: String)
