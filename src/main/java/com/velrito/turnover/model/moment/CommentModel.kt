/*
 * Holds one comment as Gson reads it, with the id taken from the "_id" key and likes from
 * "likeList", and works out whether the signed-in account has liked it.
 */
package com.velrito.turnover.model.moment

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.manager.account.accountManager

class CommentModel {
    @SerializedName("_id")
    var id: String = ""
    var targetId: String = ""
    var user: String = ""
    var originUser: String? = null
    var originComment: String? = null
    var atUsers: List<String>? = null

    var content: String = ""
    var anonymous: Int = 0
    var originAnonymous: Int = 0
    var createdTime: Long = 0

    @SerializedName("likeList")
    var likes: List<LikeModel>? = null

    val liked: Boolean get() = checkLikeStatus()

    /**
     * Gives false when there is no account, the phone is null or empty, or likes is null;
     * otherwise it looks for the phone among each like's user.
     */
    private fun checkLikeStatus(): Boolean {
        val mob = accountManager.currentAccount?.phone
        if (mob.isNullOrEmpty()) return false
        return likes?.map { it.user }?.contains(mob) ?: false
    }
}
