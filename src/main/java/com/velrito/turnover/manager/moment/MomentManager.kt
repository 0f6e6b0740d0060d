/*
 * Keeps the moments (posts) of the account `id` in step between the server, the account database
 * and the UI. Publishing takes two steps: the media overload of sendMoment stores a local moment
 * keyed by a silent task id and queues that task. The other overload later publishes that same
 * row, found by localId, with uploaded media. Comment, like and delete calls hit `ApiHelper` first
 * and change local state only on success, then refetch through getMoment, post EventBus events and
 * notify refreshCenter. Most completions run on `DispatchQueue.main`, and every fetch path removes
 * moments that `blocker` marks as blocked.
 */
package com.velrito.turnover.manager.moment

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.database.Database
import com.velrito.turnover.database.deleteMoment
import com.velrito.turnover.database.getMomentByLocalId
import com.velrito.turnover.database.getMomentByRemoteId
import com.velrito.turnover.database.getMoments
import com.velrito.turnover.database.insertOrReplace
import com.velrito.turnover.database.update
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.account.replyManager
import com.velrito.turnover.manager.account.silentTasker
import com.velrito.turnover.manager.chat.LinkModel
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.manager.silenttask.SilentTaskFactory
import com.velrito.turnover.model.canSeeHim
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.moment.LikeModel
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.deleteMoment
import com.velrito.turnover.network.http.deleteMomentComment
import com.velrito.turnover.network.http.getMoment
import com.velrito.turnover.network.http.getMoments
import com.velrito.turnover.network.http.getPhotoWall
import com.velrito.turnover.network.http.request.PhotoWallParameter
import com.velrito.turnover.network.http.response.GetPhotoWallResultModel
import com.velrito.turnover.network.http.likeMoment
import com.velrito.turnover.network.http.publish
import com.velrito.turnover.network.http.sendMomentComment
import java.util.Date
import org.greenrobot.eventbus.EventBus

class MomentManager(val id: String) {
    /**
     * The `!!` throws when no account database is open, so a manager can only be built after the
     * account database exists.
     */
    private val db = Database.INSTANCE.account!!
    /**
     * Created on first use; getMoments, blockMoment and getPhotoWall all share this one instance.
     */
    val blocker by lazy {
        MomentBlocker(id)
    }

    companion object {
        /**
         * The payload is the added MomentModel, posted both for local drafts and for moments
         * fetched by appendMoment.
         */
        const val EVENT_MOMENT_ADDED = "event_moment_added"
        const val EVENT_MOMENT_DELETED = "event_moment_deleted"//MomentModel
        const val EVENT_MOMENT_INFO_CHANGED = "event_moment_info_changed"//动态信息有变化
    }

    /**
     * Second publishing step: reloads the draft by localId and fails at once if it is gone. It
     * then publishes the draft with uploaded media in place of local files.
     */
    fun sendMoment(netMedias: ArrayList<NetMediaModel>?, text: String?, localId: String, completion: (ApiResult, String?) -> Unit) {
        val dbMoment = db.getMomentByLocalId(localId)
        if (dbMoment ==null){
            completion(ApiResult.FAILED,"待发布的内容已被删除")
            return
        }
        // Clearing `locals` means the row saved on success refers only to network media.
        dbMoment.contents = netMedias
        dbMoment.locals = null
        // On success the server's id and creation time are written onto the draft row, which turns
        // it into a published moment. The completion is posted to main whether or not the publish
        // succeeded.
        ApiHelper.INSTANCE.publish(dbMoment){apiResult, createResultModel, s ->
            if (apiResult == ApiResult.SUCCESSFUL && createResultModel!=null){
                dbMoment.remoteId = createResultModel.id
                dbMoment.createdTime = createResultModel.createdTime
                db.insertOrReplace(listOf(dbMoment))
                EventBus.getDefault().post(Event(EVENT_MOMENT_INFO_CHANGED, dbMoment))
            }
            DispatchQueue.main.post(Runnable { completion(apiResult, s) })
        }
    }

    /**
     * Returns an error message, or null once the draft is stored and queued. A null text counts as
     * length 0, so a text of 101 characters returns a message while one of 100 passes.
     */
    fun sendMoment(medias: ArrayList<MediaModel>, location: MediaModel?, link: LinkModel? = null, text: String?): String? {
        medias.forEach {
            // Any single media with `fileSize` above 50000000 stops the whole send before anything
            // is stored.
            if (it.fileSize > 50000000) {
                return "媒体过大，无法发布"
            }
        }
        if ((text?.length ?: 0) > 100) {
            return "内容超过100个字符"
        }
        val task = SilentTaskFactory.createTaskForMoment(medias, text)
        val moment = MomentModel()
        // The task id becomes the moment's localId, which ties the queued task to the database
        // row.
        moment.localId = task.id
        moment.createdTime = Date().trueTime
        moment.user = id
        moment.text = text ?: ""
        moment.locals = medias
        moment.link = link
        moment.location = location
        moment.info = accountManager.currentAccount?.info
        // The row is stored and announced before the task is queued, so a lookup by localId, as in
        // the other sendMoment, can already find it.
        db.insertOrReplace(listOf(moment))
        EventBus.getDefault().post(Event(EVENT_MOMENT_ADDED, moment))
        silentTasker.addTask(task)
        return null
    }

    /**
     * Requires a published moment, meaning a non-empty remoteId. The text is trimmed first and
     * newlines are then replaced, so "  hi\nthere " becomes "hi there". The empty and
     * 500-character checks run on that normalized text.
     */
    fun sendComment(_comment: String, moment: MomentModel, replyComment: CommentModel? = null, atUsers: List<String>? = null, circleId: String? = null, completion: (Boolean, CommentModel?, String?) -> Unit) {
        if (moment.remoteId.isEmpty()) {
            completion(false, null, "这条动态还没有发布成功请稍后重试")
            return
        }
        val comment = _comment.trim().replace("\n", " ")
        if (comment.isEmpty()) {
            completion(false, null, "评论内容不能为空")
            return
        }
        if (comment.length > 500) {
            completion(false, null, "评论内容不能超过500个字符")
            return
        }
        val commentModel = CommentModel()
        commentModel.targetId = moment.remoteId
        commentModel.user = id
        commentModel.content = comment
        commentModel.originComment = replyComment?.id
        commentModel.originUser = replyComment?.user
        // Without a reply target the comment is a top-level comment with `originAnonymous` 0.
        commentModel.originAnonymous = replyComment?.anonymous ?: 0
        commentModel.atUsers = atUsers
        // Marked anonymous (1) only when commenting on a moment owned by this account.
        commentModel.anonymous = if (moment.user == this.id){1}else{0}
        ApiHelper.INSTANCE.sendMomentComment(commentModel) { apiResult, response, s ->
            when (apiResult) {
                // The server id and time are copied only when a response body came back. The
                // comment is added to the caller's moment object and saved. getMoment then
                // refetches the moment to resync it, and its result is ignored.
                ApiResult.SUCCESSFUL -> {
                    if (response != null) {
                        commentModel.id = response.id
                        commentModel.createdTime = response.createdTime
                    }
                    if (moment.comments == null) {
                        moment.comments = arrayListOf()
                    }
                    moment.comments?.add(commentModel)
                    db.insertOrReplace(listOf(moment))
                    getMoment(moment.remoteId){_,_ ->}
                    EventBus.getDefault().post(Event(EVENT_MOMENT_INFO_CHANGED, moment))
                    refreshCenter.sendRefreshForMoment(moment, RefreshAction.UPDATE)
                    replyManager.sendReply(moment, commentModel, replyComment)
                }
                else -> {}
            }
            // The caller receives the comment model only on success, and null otherwise.
            DispatchQueue.main.post(Runnable { completion(apiResult == ApiResult.SUCCESSFUL, if (apiResult == ApiResult.SUCCESSFUL) commentModel else null, s) })
        }
    }

    fun deleteMoment(moment: MomentModel, completion: (Boolean, String?) -> Unit) {
        // An unpublished moment is only removed locally, and the completion then runs at once on
        // the caller's thread instead of being posted to main.
        if (moment.remoteId.isEmpty()) {
            this.deleteLocalMomentByLocalId(moment.localId)
            completion(true,null)
            return
        }
        ApiHelper.INSTANCE.deleteMoment(moment.remoteId) { apiResult, s ->
            when (apiResult) {
                ApiResult.SUCCESSFUL -> {
                    // Local removal goes through the localId lookup, which also drops replies and
                    // posts EVENT_MOMENT_DELETED.
                    this.deleteLocalMomentByLocalId(moment.localId)
                    refreshCenter.sendRefreshForMoment(moment, RefreshAction.DELETE)
                }
                else -> {}
            }
            DispatchQueue.main.post(Runnable { completion(apiResult == ApiResult.SUCCESSFUL, s) })
        }
    }

    fun deleteComment(comment: CommentModel, moment: MomentModel, completion: (Boolean, String?) -> Unit) {
        ApiHelper.INSTANCE.deleteMomentComment(moment.remoteId, comment.id) { apiResult, s ->
            when (apiResult) {
                ApiResult.SUCCESSFUL -> {
                    // Removes every comment carrying the deleted id from the caller's moment
                    // object before it is saved and refetched.
                    moment.comments?.removeAll { it.id == comment.id }
                    db.insertOrReplace(listOf(moment))
                    getMoment(moment.remoteId){_,_ ->}
                    EventBus.getDefault().post(Event(EVENT_MOMENT_INFO_CHANGED, moment))
                    refreshCenter.sendRefreshForMoment(moment, RefreshAction.UPDATE)
                }
                else -> {}
            }
            DispatchQueue.main.post(Runnable { completion(apiResult == ApiResult.SUCCESSFUL, s) })
        }
    }

    /**
     * Liking needs a remoteId. On success a like appends this user's LikeModel, with createdTime 0
     * when there is no response, while an unlike removes every like by this user.
     */
    fun likeMoment(moment: MomentModel, like: Boolean, completion: (Boolean, String?) -> Unit) {
        if (moment.remoteId.isEmpty()) {
            completion(false, "这条动态还没有发布成功暂时不能点赞")
            return
        }
        val model = LikeModel()
        model.user = id
        model.mode = if (like) 1 else 0
        ApiHelper.INSTANCE.likeMoment(moment.remoteId, like) { apiResult, response, s ->
            when (apiResult) {
                ApiResult.SUCCESSFUL -> {
                    if (like) {
                        model.createdTime = response?.createdTime ?: 0L
                        if (moment.likes == null) {
                            moment.likes = arrayListOf()
                        }
                        moment.likes?.add(model)
                        replyManager.sendReplyForLikeMoment(moment)
                    } else {
                        moment.likes?.removeAll { it.user == id }
                    }
                    refreshCenter.sendRefreshForMoment(moment, RefreshAction.UPDATE)
                    db.insertOrReplace(listOf(moment))
                    getMoment(moment.remoteId){_,_ ->}
                    EventBus.getDefault().post(Event(EVENT_MOMENT_INFO_CHANGED, moment))
                }
                else -> {}
            }
            DispatchQueue.main.post(Runnable { completion(apiResult == ApiResult.SUCCESSFUL, s) })
        }
    }

    fun refreshMoment(remoteId: String, completion: (ApiResult) -> Unit) {
        // Only refetches moments already stored locally. An unknown remoteId reports FAILED at
        // once on the caller's thread.
        val moment = db.getMomentByRemoteId(remoteId)
        moment?.also {
            getMoment(moment.remoteId) { apiResult, _ ->
                completion(apiResult)
            }
        } ?: completion(ApiResult.FAILED)
    }

    /**
     * The completion runs first. EVENT_MOMENT_ADDED is posted afterwards, and only when the author
     * passes `canSeeHim`.
     */
    fun appendMoment(remoteId: String, completion: (ApiResult) -> Unit) {
        getMoment(remoteId) { apiResult, moment ->
            completion(apiResult)
            moment?.also {
                if (friendManager.getFriend(moment.user).canSeeHim) {
                    EventBus.getDefault().post(Event(EVENT_MOMENT_ADDED, it))
                }
            }
        }
    }

    /**
     * Local-only search, paged by `count` and `index`, with defaults of 50 rows from index 0.
     */
    fun searchMoment(userId: String, text: String, count: Int = 50, index: Int = 0): List<MomentModel> {
        return db.getMoments(userId, text, count, index)
    }

    /**
     * Records the block by remoteId so that later getMoments and getPhotoWall results drop the
     * moment. It then deletes the row by localId without any server call or reply cleanup.
     */
    fun blockMoment(moment: MomentModel) {
        blocker.blockMoment(moment.remoteId)
        db.deleteMoment(moment.localId)
        EventBus.getDefault().post(Event(EVENT_MOMENT_DELETED, moment))
    }

    /**
     * Looks the moment up by localId, then deletes the row, removes its replies and posts the
     * deleted moment. It does nothing when no row matches.
     */
    fun deleteLocalMomentByLocalId(localId: String) {
        val moment = db.getMomentByLocalId(localId)
        moment?.also {
            db.deleteMoment(moment.localId)
            replyManager.deleteReplyForMoment(moment.remoteId)
            EventBus.getDefault().post(Event(EVENT_MOMENT_DELETED, it))
        }
    }

    /**
     * Same cleanup as the localId variant, but the moment is found by remoteId.
     */
    fun deleteLocalMomentByRemoteId(remoteId: String) {
        val moment = db.getMomentByRemoteId(remoteId)
        moment?.also {
            db.deleteMoment(it.localId)
            replyManager.deleteReplyForMoment(it.remoteId)
            EventBus.getDefault().post(Event(EVENT_MOMENT_DELETED, it))
        }
    }

    fun getLocalMoment(remoteId: String): MomentModel? {
        return db.getMomentByRemoteId(remoteId)
    }

    /**
     * The fetched moment is written with `db.update` only when its author passes `canSeeHim`.
     * Friend info and EVENT_MOMENT_INFO_CHANGED still go out for any non-null moment. The
     * completion gets the moment or null on main.
     */
    fun getMoment(remoteId: String, completion: (ApiResult, MomentModel?) -> Unit) {
        ApiHelper.INSTANCE.getMoment(remoteId) { apiResult, response ->
            val moment = response?.moment
            moment?.also {
                if (friendManager.getFriend(it.user).canSeeHim) {
                    db.update(moment)
                }
                friendManager.updateFriendsInfo(response?.accountList ?: listOf())
                EventBus.getDefault().post(Event(EVENT_MOMENT_INFO_CHANGED, it))
            }
            DispatchQueue.main.post(Runnable { completion(apiResult, moment) })
        }
    }

    fun getMoments(time: Long, after: Boolean, count: Int, sender: String? = null, completion: (Boolean, List<MomentModel>?) -> Unit) {
        ApiHelper.INSTANCE.getMoments(time, after, count, sender) { apiResult, response ->
            val moments = if (response?.momentList == null) null else ArrayList<MomentModel>(response.momentList!!)
            moments?.removeAll { blocker.isBlocked(it.remoteId) }
            // Only a successful, non-null result is saved. Friend info from the response is
            // applied even when the request fails.
            if (apiResult == ApiResult.SUCCESSFUL && moments != null) {
                db.insertOrReplace(moments)
            }
            friendManager.updateFriendsInfo(response?.accountList ?: listOf())
            DispatchQueue.main.post(Runnable { completion(apiResult == ApiResult.SUCCESSFUL, moments) })
        }
    }

    fun getMyMoments(time: Long, after: Boolean, count: Int, completion: (Boolean, List<MomentModel>?) -> Unit) {
        // The same paged fetch as getMoments, restricted to this account's own moments through
        // `sender = id`.
        getMoments(time, after, count, id, completion)
    }

    fun getMomentsFromDB(time: Long, after: Boolean, count: Int, sender: String? = null): List<MomentModel> {
        // A non-null sender selects the per-user query, while null reads moments from every user.
        return if (sender != null) {
            db.getMoments(sender, time, after, count)
        } else {
            db.getMoments(time, after, count)
        }
    }

    fun getMyMomentsFromDB(time: Long, after: Boolean, count: Int): List<MomentModel> {
        return getMomentsFromDB(time, after, count, this.id)
    }

    fun deinit() {

    }
}

/**
 * Replaces the photo wall's moment list with a copy that leaves out blocked moments. A null `data`
 * passes through unchanged, and the completion is posted to main.
 */
fun MomentManager.getPhotoWall(parameter: PhotoWallParameter, completion: (Boolean, GetPhotoWallResultModel?) -> Unit) {
    ApiHelper.INSTANCE.getPhotoWall(parameter) { apiResult, data ->
        data?.moments = data?.moments?.filterNot { blocker.isBlocked(it.remoteId) }
        DispatchQueue.main.post(Runnable { completion(apiResult == ApiResult.SUCCESSFUL, data) })
    }
}
