/*
 * Holds a vision as a mutable model that Gson fills from JSON, with toEntity converting it to the
 * Vision data class. mediaType and liked derive values from the stored lists, and equality rests
 * on localId alone.
 */
package com.velrito.turnover.model.vision

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.chat.LinkModel
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.moment.LikeModel

class VisionModel {
    /**
     * Transient, so Gson skips it in both directions.
     */
    @Transient
    var dbId = 0L

    var localId = ""

    @SerializedName("_id")
    var remoteId = ""

    var user = ""
    var info: AccountInfo? = null

    @SerializedName("_s_review_status")
    var review = 0

    var text = ""
    var contents: ArrayList<NetMediaModel>? = null
    var locals: ArrayList<MediaModel>? = null
    var location: MediaModel? = null

    var link: LinkModel? = null
    var comments: ArrayList<CommentModel>? = null
    @SerializedName("likeList")
    var likes: ArrayList<LikeModel>? = null
    var createdTime = 0L

    /**
     * First remote content's type, else first local media's, else 1 when both lists are null or
     * empty.
     */
    val mediaType: Int get() = contents?.firstOrNull()?.type ?: locals?.firstOrNull()?.type ?: 1

    val liked: Boolean
        get() {
            val phone = accountManager.currentAccount?.phone
            // Null or empty phone gives false; otherwise true when any like's user equals the
            // phone, false when likes is null.
            return if (phone.isNullOrEmpty())
                false else likes?.map { it.user }?.contains(phone) ?: false
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VisionModel

        // A copy with another remoteId or text still counts as equal; hashCode uses the same key.
        if (localId != other.localId) return false

        return true
    }

    override fun hashCode(): Int {
        return localId.hashCode()
    }

    /**
     * Passes every field, including the transient dbId, by reference.
     */
    fun toEntity(): Vision =
            Vision(
                    dbId = this.dbId,
                    localId = this.localId,
                    remoteId = this.remoteId,
                    user = this.user,
                    info = this.info,
                    review = this.review,
                    text = this.text,
                    contents = this.contents,
                    locals = this.locals,
                    location = this.location,
                    link = this.link,
                    comments = this.comments,
                    likes = this.likes,
                    createdTime = this.createdTime
            )
}
