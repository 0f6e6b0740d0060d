package com.velrito.turnover.manager.reply

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.database.addReplies
import com.velrito.turnover.database.getAllReplies
import com.velrito.turnover.database.removeAllReplies
import com.velrito.turnover.database.removeReply
import com.velrito.turnover.database.removeRepliesByType
import com.velrito.turnover.database.Database
import com.velrito.turnover.manager.account.socketProvider
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.network.websocket.sendReply

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.UUID

class ReplyManager(val id: String) {

    private val locker = Any()

    /**
     * The account database must already be open when this manager is built, or construction
     * throws.
     */
    private val db = Database.INSTANCE.account!!

    val visionReplies = ArrayList<ReplyModel>()
    val momentReplies = ArrayList<ReplyModel>()
    var allReplies = ArrayList<ReplyModel>()
        private set

    companion object {
        const val EVENT_REPLY_INCOMING = "event_reply_incoming"

        const val EVENT_MOMENT_REPLY_INCOMING = "event_moment_reply_incoming"
        const val EVENT_VISION_REPLY_INCOMING = "event_vision_reply_incoming"
    }

    init {
        // The cast requires getAllReplies to return an ArrayList, or construction throws.
        allReplies = db.getAllReplies() as ArrayList<ReplyModel>

        allReplies.forEach {
            when (it.type) {
                ReplyType.VISION,
                ReplyType.GIFT -> visionReplies.add(it)
                ReplyType.MOMENT -> momentReplies.add(it)
            }
        }

        // EventBus keeps a reference to this instance until deinit runs, so every instance needs a
        // matching deinit.
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * POSTING runs on whichever thread posted the event, so the lock keeps this from overlapping
     * the read and delete methods. Events posted below reach POSTING subscribers while the lock is
     * still held.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        if (event.action == "WSPackageIntent/REPLY") {
            (event.obj1 as? List<ReplyModel>)?.run {
                synchronized(locker) {
                    // These locals shadow the fields, so the batch is sorted and stored before the
                    // visible lists change.
                    val visionReplies = ArrayList<ReplyModel>()
                    val momentReplies = ArrayList<ReplyModel>()
                    val allReplies = ArrayList<ReplyModel>()

                    this.forEach {
                        // gift replies are shown together with vision replies
                        when (it.type) {
                            ReplyType.VISION,
                            ReplyType.GIFT -> {
                                visionReplies.add(it)
                            }
                            ReplyType.MOMENT -> {
                                momentReplies.add(it)
                            }
                        }

                        allReplies.add(it)
                    }

                    // The whole batch is stored here, even when it is empty.
                    db.addReplies(allReplies)

                    // An event fires only for a group that received at least one reply. An empty
                    // batch posts nothing.
                    if (visionReplies.size > 0) {
                        this@ReplyManager.visionReplies.addAll(visionReplies)
                        EventBus.getDefault().post(Event(EVENT_VISION_REPLY_INCOMING))
                    }

                    if (momentReplies.size > 0) {
                        this@ReplyManager.momentReplies.addAll(momentReplies)
                        EventBus.getDefault().post(Event(EVENT_MOMENT_REPLY_INCOMING))
                    }

                    if (allReplies.size > 0) {
                        this@ReplyManager.allReplies.addAll(allReplies)
                        EventBus.getDefault().post(Event(EVENT_REPLY_INCOMING))
                    }
                }
            }
        }
    }

    fun readVisionReplies() {
        synchronized(locker) {
            db.removeRepliesByType(ReplyType.VISION)
            visionReplies.clear()
            EventBus.getDefault().post(Event(EVENT_VISION_REPLY_INCOMING))
        }
    }

    fun readMomentReplies() {
        synchronized(locker) {
            db.removeRepliesByType(ReplyType.MOMENT)
            momentReplies.clear()
            EventBus.getDefault().post(Event(EVENT_MOMENT_REPLY_INCOMING))
        }
    }

    fun readAllReplies() {
        synchronized(locker) {
            db.removeAllReplies()
            allReplies.clear()
            EventBus.getDefault().post(Event(EVENT_REPLY_INCOMING))
        }
    }

    fun sendReply(moment: MomentModel, comment: CommentModel, replyComment: CommentModel?) {
        // Recipients are the moment author and, when replying to a comment, that comment's author,
        // minus this user. For example, author A and reply to B, sent by C, gives [A, B]. The same
        // reply sent by A gives [B].
        val users = arrayListOf(moment.user).apply {
            if (replyComment != null && replyComment.user !in this) {
                add(replyComment.user)
            }

            remove(id)
        }

        ReplyModel().run {
            this.id = UUID.randomUUID().toString()
            this.type = ReplyType.MOMENT
            this.sender = this@ReplyManager.id
            this.obj = comment.toJson()
            this.targetId = moment.remoteId

            socketProvider.sendReply(this, users) { _, _ ->

            }
        }
    }

    fun sendReplyForLikeMoment(moment: MomentModel) {
        // Liking one's own moment sends nothing.
        if (moment.user == id) {
            return
        }

        CommentModel().run comment@{
            this.targetId = moment.remoteId
            this.user = this@ReplyManager.id
            this.content = ""

            ReplyModel().run {
                this.id = UUID.randomUUID().toString()
                this.type = ReplyType.MOMENT
                this.sender = this@ReplyManager.id
                this.obj = this@comment.toJson()
                this.targetId = moment.remoteId

                socketProvider.sendReply(this, listOf(moment.user)) { _, _ ->

                }
            }
        }
    }

    /**
     * Removes every stored moment reply whose targetId equals the given id. It posts only when at
     * least one was removed.
     */
    fun deleteReplyForMoment(id: String) {
        synchronized(locker) {
            var changed = false

            // filter returns a new list, so removing from momentReplies inside forEach does not
            // disturb the iteration.
            momentReplies
                    .filter {
                        it.targetId == id
                    }
                    .forEach {
                        db.removeReply(it.id)
                        momentReplies.remove(it)
                        allReplies.remove(it)
                        changed = true
                    }

            if (changed) {
                EventBus.getDefault().post(Event(EVENT_MOMENT_REPLY_INCOMING))
            }
        }
    }

    fun sendReply(vision: VisionModel, comment: CommentModel, replyComment: CommentModel?) {
        // Recipients are chosen the same way as for moments, from the vision author and the
        // replied comment's author.
        val users = arrayListOf(vision.user).apply {
            if (replyComment != null && replyComment.user !in this) {
                add(replyComment.user)
            }

            remove(id)
        }

        ReplyModel().run {
            this.id = UUID.randomUUID().toString()
            this.type = ReplyType.VISION
            this.sender = this@ReplyManager.id
            this.obj = comment.toJson()
            this.targetId = vision.remoteId

            socketProvider.sendReply(this, users) { _, _ ->

            }
        }
    }

    fun sendReplyForLikeVision(vision: VisionModel) {
        // Liking one's own vision sends nothing.
        if (vision.user == id) {
            return
        }

        CommentModel().run comment@{
            this.targetId = vision.remoteId
            this.user = this@ReplyManager.id
            this.content = ""

            ReplyModel().run {
                this.id = UUID.randomUUID().toString()
                this.type = ReplyType.VISION
                this.sender = this@ReplyManager.id
                this.obj = this@comment.toJson()
                this.targetId = vision.remoteId

                socketProvider.sendReply(this, listOf(vision.user)) { _, _ ->

                }
            }
        }
    }

    /**
     * Same as deleteReplyForMoment, applied to vision replies.
     */
    fun deleteReplyForVision(id: String) {
        synchronized(locker) {
            var changed = false

            // filter returns a copy, so removing from visionReplies during forEach is allowed.
            visionReplies
                    .filter {
                        it.targetId == id
                    }
                    .forEach {
                        db.removeReply(it.id)
                        visionReplies.remove(it)
                        allReplies.remove(it)
                        changed = true
                    }

            if (changed) {
                EventBus.getDefault().post(Event(EVENT_VISION_REPLY_INCOMING))
            }
        }
    }
}
