/*
 * Carries a moment as a data class built from constructor fields, and converts it to a
 * MomentModel. MomentModel.toEntity builds a Moment from the same fields, so the two convert back
 * and forth.
 */
package com.velrito.turnover.model.moment

import com.velrito.turnover.manager.chat.LinkModel
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.model.account.AccountInfo

/**
 * As a data class, its equality compares every constructor field, whereas MomentModel compares
 * only localId.
 */
data class Moment(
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
        var createdTime: Long) {

    /**
     * Each field is assigned by reference, so the lists and objects in the returned MomentModel
     * are the same instances held by this Moment.
     */
    fun toModel() = MomentModel().also {
        it.dbId = dbId
        it.localId = localId
        it.remoteId = remoteId
        it.user = user
        it.info = info
        it.review = review
        it.text = text
        it.contents = contents
        it.locals = locals
        it.location = location
        it.link = link
        it.comments = comments
        it.likes = likes
        it.createdTime = createdTime
    }
}
