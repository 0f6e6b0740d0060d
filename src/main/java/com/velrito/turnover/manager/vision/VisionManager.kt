/*
 * Manages one account's visions (posts) across the account database, the HTTP API and the
 * EventBus. Publishing happens in two phases: the four-argument sendVision checks the input,
 * stores a local draft keyed by a silent task's id and queues that task, and the three-argument
 * sendVision later attaches uploaded media and publishes, copying the server id back into the
 * draft. Comment, like and delete calls change the in-memory VisionModel, save it, fetch it again
 * through getVision and post EVENT_VISION_* events. Network completions are posted to the main
 * queue, and blocked remote ids are filtered out of fetched lists.
 */
package com.velrito.turnover.manager.vision

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.database.AccountDatabase
import com.velrito.turnover.database.Database
import com.velrito.turnover.database.deleteVision
import com.velrito.turnover.database.getVisionByLocalId
import com.velrito.turnover.database.getVisionByRemoteId
import com.velrito.turnover.database.getVisions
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
import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.deleteVision
import com.velrito.turnover.network.http.deleteVisionComment
import com.velrito.turnover.network.http.getVision
import com.velrito.turnover.network.http.getVisions
import com.velrito.turnover.network.http.likeVision
import com.velrito.turnover.network.http.publish
import com.velrito.turnover.network.http.sendVisionComment
import org.greenrobot.eventbus.EventBus
import java.util.Date

/**
 * The id is used as the acting user: it is the author of new visions, comments and likes, and the
 * sender filter for "my" visions.
 */
class VisionManager(val id: String) {

    /**
     * The account database is read once, when the manager is created; the !! throws if no account
     * database is open at that point.
     */
    val db: AccountDatabase = Database.INSTANCE.account!!

    // region Blocking
    internal val blocker by lazy { VisionBlocker(id) }

    /**
     * @brief 屏蔽动态
     * @param vision
     */
    fun blockVision(vision: VisionModel) {
        // The remote id is recorded as blocked first, so later getVisions results drop it; the
        // local row is then removed by its localId.
        blocker.blockVision(vision.remoteId)

        // 删除本地
        db.deleteVision(vision.localId)

        // Listeners get the VisionModel passed in, not a reloaded row.
        EventBus.getDefault().post(Event(EVENT_VISION_DELETED, vision))
    }

    // endregion

    // region Send

    /**
     *  执行发布动态
     *
     *  步骤：将已上传的[NetMediaModel] 关联到 [VisionModel] 上发布
     *
     *  @param netMedias 已上传的媒体
     *  @param text 文字
     *  @param localId local vision id
     */
    fun sendVision(netMedias: ArrayList<NetMediaModel>?, text: String?, localId: String, completion: (result: ApiResult, msg: String?) -> Unit) {

        // 获取待发布的动态
        val vision = db.getVisionByLocalId(localId)
        // The draft is reloaded by localId; if it was deleted meanwhile, the completion runs at
        // once on the calling thread, not through the main queue.
        vision ?: run {
            completion(ApiResult.FAILED, "待发布的内容已被删除")
            return
        }

        // Uploaded network media replace the local media list, and locals is cleared so the saved
        // row no longer points at local files.
        vision.contents = netMedias
        vision.locals = null

        // 执行发布
        ApiHelper.INSTANCE.publish(vision) { result, dataModel, msg ->
            if (result == ApiResult.SUCCESSFUL && dataModel != null) {
                // Only a successful result that carries a data model copies the server id and
                // created time onto the draft and saves it.
                vision.remoteId = dataModel.id
                vision.createdTime = dataModel.createdTime

                db.insertOrReplace(listOf(vision))

                // 动态信息更新
                EventBus.getDefault().post(Event(EVENT_VISION_INFO_CHANGED, vision))
            }

            // The completion is posted to the main queue on success and on failure alike.
            DispatchQueue.main.post(Runnable {
                completion(result, msg)
            })
        }
    }

    /**
     * @brief 发布动态
     * @param medias 本地媒体资源
     * @param location 位置
     * @param link 链接
     * @param text 文字
     * @return [String]
     *   - nil 表示发送成功
     *   - 其他 表示发送失败及原因
     */
    fun sendVision(medias: ArrayList<MediaModel>, location: MediaModel?, link: LinkModel? = null, text: String?): String? {
        // The loop returns the error at the first media whose fileSize exceeds 50000000, before
        // any task or row is created.
        for (media in medias) {
            if (media.fileSize > 50000000) {
                return "媒体过大，无法发布"
            }
        }
        // A null text passes this check and is later stored as an empty string. Length counts
        // UTF-16 units, so 101 units is rejected.
        text?.let {
            if (it.length > 100) {
                return "内容超过100个字符"
            }
        }

        // 创建 Silent Task
        val task = SilentTaskFactory.createTaskForVision(medias, text)

        // model
        val vision = VisionModel()
        // Using the task's id as localId lets the draft be found again with getVisionByLocalId.
        vision.localId = task.id  //任务的ID作为 vision Id
        vision.createdTime = Date().trueTime
        vision.user = id
        vision.text = text ?: ""
        vision.locals = medias
        vision.link = link
        vision.location = location
        // This is null when there is no current account.
        vision.info = accountManager.currentAccount?.info

        // Save database
        db.insertOrReplace(listOf(vision))

        // 新的动态添加
        EventBus.getDefault().post(Event(EVENT_VISION_ADDED, vision))

        // Add task
        silentTasker.addTask(task)
        // A null result only means the draft was saved and the task queued. The actual publish
        // outcome arrives later, through events.
        return null
    }

    // endregion

    // region Comment

    /**
     * @brief 发表评论
     * @param _comment 评论内容 长度不超过500
     * @param vision 目标动态
     * @param replyComment 评论所在的评论 可为nil
     * @param atUsers @用户数组
     * @param circleId 圈子id
     * @param completion 是否成功, 若成功返回评论, [String] 为提示信息
     *   @note 请求完成后在主线程回调
     */
    fun sendComment(_comment: String, vision: VisionModel, replyComment: CommentModel? = null, atUsers: List<String>? = null, circleId: String? = null, completion: (success: Boolean, comment: CommentModel?, msg: String?) -> Unit) {
        // An empty remoteId marks a vision that has not been published yet, so the server has no
        // id to attach the comment to.
        if (vision.remoteId.isEmpty()) {
            completion(false, null, "这条动态还没有发布成功请稍后重试")
            return
        }

        // Trimming happens before newlines become spaces, so "  hi\nthere " becomes "hi there".
        // The empty and 500-character checks both apply to this normalized text.
        val content = _comment.trim().replace("\n", " ")
        if (content.isEmpty()) {
            completion(false, null, "评论内容不能为空")
            return
        }
        if (content.length > 500) {
            completion(false, null, "评论内容不能超过500个字符")
            return
        }

        val comment = CommentModel()
        comment.targetId = vision.remoteId
        comment.user = id
        comment.content = content
        // When replyComment is null, the origin fields stay null and originAnonymous falls back to
        // 0.
        comment.originComment = replyComment?.id
        comment.originUser = replyComment?.user
        comment.originAnonymous = replyComment?.anonymous ?: 0
        comment.atUsers = atUsers
        // The anonymous flag is 1 only when the commenting user is the vision's author.
        comment.anonymous = if (vision.user == id) 1 else 0 // 登录的是楼主 ? 1 : 0

        ApiHelper.INSTANCE.sendVisionComment(comment) { result, dataModel, msg ->

            if (result == ApiResult.SUCCESSFUL) {
                // On success with no data model, the comment keeps an unset id and created time
                // but is still added locally.
                dataModel?.let {
                    // 更新ID
                    comment.id = it.id
                    comment.createdTime = it.createdTime
                }

                // 本地数据库添加
                if (vision.comments == null) {
                    vision.comments = ArrayList()
                }
                // The comment is appended and saved before the refetch, so the local copy shows it
                // even if the refetch fails. The refetch result is ignored here.
                vision.comments?.add(comment)
                db.insertOrReplace(listOf(vision))

                // 拉取最新的动态
                getVision(vision.remoteId) { _, _ -> }

                // 动态信息更新
                EventBus.getDefault().post(Event(EVENT_VISION_INFO_CHANGED, vision))

                // 刷新
                refreshCenter.sendRefreshForVision(vision, RefreshAction.UPDATE)

                // 回复
                replyManager.sendReply(vision, comment, replyComment)
            }

            // The comment is passed back only on success; on failure it is null and msg carries
            // the reason.
            DispatchQueue.main.post(Runnable {
                completion(result == ApiResult.SUCCESSFUL, if (result == ApiResult.SUCCESSFUL) comment else null, msg)
            })
        }
    }

    /**
     * @brief 删除回复
     * @param comment 回复 不能为nil
     * @param vision 在这条动态的回复 不能为nil
     * @param completion [Boolean] 是否成功, 若失败[String] 为提示信息
     *   @note 无论成功失败，均在主线程完成
     */
    fun deleteComment(comment: CommentModel, vision: VisionModel, completion: (success: Boolean, msg: String?) -> Unit) {
        // Unlike sendComment, there is no remoteId check here. On success every comment with a
        // matching id is removed before the vision is saved and fetched again.
        ApiHelper.INSTANCE.deleteVisionComment(vision.remoteId, comment.id) { result, msg ->
            if (result == ApiResult.SUCCESSFUL) {
                vision.comments?.removeAll { it.id == comment.id }
                db.insertOrReplace(listOf(vision))
                // fetch new one
                getVision(vision.remoteId) { _, _ -> }

                // 动态信息更新
                EventBus.getDefault().post(Event(EVENT_VISION_INFO_CHANGED, vision))

                // refresh
                refreshCenter.sendRefreshForVision(vision, RefreshAction.UPDATE)
            }

            DispatchQueue.main.post(Runnable {
                completion(result == ApiResult.SUCCESSFUL, msg)
            })
        }
    }

    // endregion

    // region Provider

    fun getVision(remoteId: String, completion: (result: ApiResult, vision: VisionModel?) -> Unit) {
        // pull from server
        ApiHelper.INSTANCE.getVision(remoteId) { result, vision ->
            vision?.let {
                // The fetched vision is written to the database only when the author passes
                // canSeeHim, but the info-changed event is posted either way.
                if (friendManager.getFriend(it.user).canSeeHim) {
                    db.update(vision)
                }

                // 动态信息更新
                EventBus.getDefault().post(Event(EVENT_VISION_INFO_CHANGED, vision))
            }
            DispatchQueue.main.post(Runnable {
                completion(result, vision)
            })
        }
    }

    /**
     * The result is copied into a new ArrayList before blocked ids are removed, so the list from
     * the API is not changed. For example, 20 results with 2 blocked gives 18 saved and returned.
     */
    fun getVisions(time: Long, after: Boolean, count: Int, sender: String? = null, completion: (success: Boolean, msg: List<VisionModel>?) -> Unit) {
        ApiHelper.INSTANCE.getVisions(time, after, count, sender) { result, _data ->
            val data = _data?.let { ArrayList(it) }
            data?.removeAll { blocker.isBlocked(it.remoteId) }

            // The database write needs both success and data; the filtered data is still passed to
            // the completion when the call fails.
            val success = result == ApiResult.SUCCESSFUL
            if (success && data != null) {
                db.insertOrReplace(data)
            }

            DispatchQueue.main.post(Runnable {
                completion(success, data)
            })
        }
    }

    /**
     * Only visions already stored locally can be refreshed; a missing row returns FAILED at once,
     * on the calling thread.
     */
    fun refreshVision(remoteId: String, completion: (result: ApiResult) -> Unit) {
        val vision = db.getVisionByRemoteId(remoteId)
        vision ?: run {
            completion(ApiResult.FAILED)
            return
        }

        getVision(vision.remoteId) { result, _ ->
            completion(result)
        }
    }

    /**
     * The completion runs first, already on the main queue through getVision; the added event
     * follows only for a visible author.
     */
    fun appendVision(remoteId: String, completion: (result: ApiResult) -> Unit) {
        getVision(remoteId) { result, v ->
            completion(result)

            v?.let {
                if (friendManager.getFriend(it.user).canSeeHim) {
                    // 新的动态添加
                    EventBus.getDefault().post(Event(EVENT_VISION_ADDED, v))
                }
            }
        }
    }

    /**
     * This is a local-only text search, paged by count and index.
     */
    fun searchVision(userId: String, text: String, count: Int = 50, index: Int = 0): List<VisionModel> {
        return db.getVisions(userId, text, count, index)
    }

    fun getLocalVision(remoteId: String): VisionModel? {
        return db.getVisionByRemoteId(remoteId)
    }

    // 删除动态
    fun deleteVision(vision: VisionModel, completion: (success: Boolean, msg: String?) -> Unit) {
        // 尚未发布成功的动态，直接删除本地
        if (vision.remoteId.isEmpty()) {
            // A vision that was never published is deleted locally only, and the completion runs
            // at once.
            deleteLocalVisionByLocalId(vision.localId)
            completion(true, null)
            return
        }

        ApiHelper.INSTANCE.deleteVision(vision.remoteId) { result, msg ->
            val suc = result == ApiResult.SUCCESSFUL
            if (suc) {
                // The row is reloaded by localId, so this does nothing if it was already removed;
                // the delete refresh is sent even then.
                deleteLocalVisionByLocalId(vision.localId)
                // 删除动态
                refreshCenter.sendRefreshForVision(vision, RefreshAction.DELETE)
            }

            DispatchQueue.main.post(Runnable {
                completion(suc, msg)
            })
        }
    }

    /**
     * Deleting the row also deletes replies keyed by its remoteId, and the event carries the
     * stored row.
     */
    fun deleteLocalVisionByLocalId(localId: String) {
        db.getVisionByLocalId(localId)?.let {
            db.deleteVision(it.localId)
            replyManager.deleteReplyForVision(it.remoteId)
            EventBus.getDefault().post(Event(EVENT_VISION_DELETED, it))
        }
    }

    /**
     * This is the same as deleteLocalVisionByLocalId, except the row is looked up by its server
     * id.
     */
    fun deleteLocalVisionByRemoteId(remoteId: String) {
        db.getVisionByRemoteId(remoteId)?.let {
            db.deleteVision(it.localId)
            replyManager.deleteReplyForVision(it.remoteId)
            EventBus.getDefault().post(Event(EVENT_VISION_DELETED, it))
        }
    }

    fun getVisionsFromDB(time: Long, after: Boolean, count: Int, sender: String? = null): List<VisionModel> {
        return when {
            // A non-null sender limits the query to that user; a null sender reads visions from
            // all senders.
            sender != null -> db.getVisions(sender, time, after, count)
            else -> db.getVisions(time, after, count)
        }
    }
    // endregion

    // region likes

    fun likeVision(vision: VisionModel, like: Boolean, completion: (success: Boolean, msg: String?) -> Unit) {
        if (vision.remoteId.isEmpty()) {
            completion(false, "这条动态还没有发布成功暂时不能点赞")
            return
        }

        val likeModel = LikeModel()
        likeModel.user = id
        // Mode 1 is a like and mode 0 an unlike.
        likeModel.mode = if (like) 1 else 0

        ApiHelper.INSTANCE.likeVision(vision.remoteId, like) { result, dataModel, msg ->

            if (result == ApiResult.SUCCESSFUL) {

                if (like) {
                    // The like's created time falls back to 0 when the server returns no data
                    // model.
                    likeModel.createdTime = dataModel?.createdTime ?: 0
                    if (vision.likes == null) {
                        vision.likes = ArrayList()
                    }
                    vision.likes?.add(likeModel)

                    // 回复
                    replyManager.sendReplyForLikeVision(vision)
                } else {
                    // An unlike removes every like by this user, including duplicates.
                    vision.likes?.removeAll {
                        it.user == id
                    }
                }

                // refresh
                refreshCenter.sendRefreshForVision(vision, RefreshAction.UPDATE)

                // 本地数据库添加
                db.insertOrReplace(listOf(vision))

                // 网络拉取最新的动态
                getVision(vision.remoteId) { _, _ -> }

                // 动态信息更新
                EventBus.getDefault().post(Event(EVENT_VISION_INFO_CHANGED, vision))
            }

            DispatchQueue.main.post(Runnable {
                completion(result == ApiResult.SUCCESSFUL, msg)
            })
        }
    }
    // endregion

    // region Account Custom
    fun getMyVisionsFromDB(time: Long, after: Boolean, count: Int): List<VisionModel> {
        // These are the database query with this account's id as sender.
        return getVisionsFromDB(time, after, count, id)
    }

    fun getMyVisions(time: Long, after: Boolean, count: Int, completion: (success: Boolean, msg: List<VisionModel>?) -> Unit) {
        // This is the network query with this account's id as sender, so blocked ids are still
        // filtered out.
        getVisions(time, after, count, id, completion)
    }

    // endregion

    fun deinit() {
    }

    /**
     * Event names are posted with a VisionModel payload through EventBus.
     */
    companion object {
        /**
         * @brief 发布动态
         * 附带参数： VisionModel
         */
        const val EVENT_VISION_ADDED = "event_vision_added"

        /**
         * @brief 动态删除
         * 附带参数： VisionModel
         */
        const val EVENT_VISION_DELETED = "event_vision_deleted"

        /**
         * @brief 动态信息更新
         * 附带参数： VisionModel
         */
        const val EVENT_VISION_INFO_CHANGED = "event_vision_info_changed"

    }

}
