/*
 * Holds one vision as a data class and converts it into the mutable VisionModel through toModel,
 * the reverse of VisionModel.toEntity. Each field is assigned by reference, so the lists and
 * nested objects are shared between both instances, not duplicated.
 */
package com.velrito.turnover.model.vision

import com.velrito.turnover.manager.chat.LinkModel
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.moment.LikeModel

/**
 * Every field except dbId, which defaults to 0, must be passed, and the nullable ones may be null.
 */
data class Vision(
        var dbId: Long = 0,
        var localId: String,
        var remoteId: String,
        var user: String,
        var info: AccountInfo?,
        var review: Int,

        var text: String,
        var contents: ArrayList<NetMediaModel>?,
        var locals: ArrayList<MediaModel>?,
        var location: MediaModel?,

        var link: LinkModel?,
        var comments: ArrayList<CommentModel>?,
        var likes: ArrayList<LikeModel>?,
        var createdTime: Long
) {

    /**
     * Builds an empty VisionModel and overwrites each of its fields; this@Vision is needed because
     * the apply receiver has properties with the same names.
     */
    fun toModel(): VisionModel =
            VisionModel().apply {
                dbId = this@Vision.dbId
                localId = this@Vision.localId
                remoteId = this@Vision.remoteId
                user = this@Vision.user
                info = this@Vision.info
                review = this@Vision.review
                text = this@Vision.text
                contents = this@Vision.contents
                locals = this@Vision.locals
                location = this@Vision.location
                link = this@Vision.link
                comments = this@Vision.comments
                likes = this@Vision.likes
                createdTime = this@Vision.createdTime
            }
}
