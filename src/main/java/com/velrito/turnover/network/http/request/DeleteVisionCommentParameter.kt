package com.velrito.turnover.network.http.request

/**
 * 删除异评参数
 */
data class DeleteVisionCommentParameter( var visionId: String, var commentId: String)
