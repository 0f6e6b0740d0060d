/*
 * Models a moment for Gson, with remoteId read from "_id", review from "_s_review_status" and
 * likes from "likeList". toEntity builds a Moment from the same fields, and equality depends only
 * on localId.
 */
package com.velrito.turnover.model.moment

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.chat.LinkModel
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.model.account.AccountInfo

class MomentModel {
    /**
     * Marked transient, so Gson neither writes nor reads dbId.
     */
    @Transient
    var dbId: Long = 0
    @SerializedName("_id")
    var remoteId = ""
    var localId = ""
    var info: AccountInfo? = null
    var user = ""
    var text = ""

    @SerializedName("_s_review_status")
    var review = 0
    var contents: ArrayList<NetMediaModel>? = null
    var locals: ArrayList<MediaModel>? = null
    var location: MediaModel? = null
    var link: LinkModel? = null
    var comments: ArrayList<CommentModel>? = null
    @SerializedName("likeList")
    var likes: ArrayList<LikeModel>? = null

    var createdTime: Long = 0

    /**
     * Uses the first remote content's type, then the first local media's type, and otherwise 1.
     * For example, empty contents and a first local of type 3 gives 3.
     */
    val mediaType: Int get() = contents?.firstOrNull()?.type ?: locals?.firstOrNull()?.type ?: 1

    val liked: Boolean
        get() {
            val mob = accountManager.currentAccount?.phone
            if (mob.isNullOrEmpty()) return false
            return likes?.map { it.user }?.contains(mob) ?: false
        }

    fun toEntity() = Moment(dbId, localId, remoteId, user, info, review,
            text, contents, locals, location, link, comments, likes, createdTime)


    /**
     * Two models with the same localId are equal even when their remoteId or text differ, and
     * hashCode agrees with this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MomentModel
        return localId == other.localId
    }

    override fun hashCode(): Int {
        return localId.hashCode()
    }
}
