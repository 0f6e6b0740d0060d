/*
 * Builds MessageModel instances for a chat session from text, contacts, circles, interests, media,
 * files, links, moments, call results and other messages. Most builders follow one pattern: a
 * fresh message gets a new UUID, the session id and a send time from Date().trueTime. A numeric
 * type code is then set, and the generic content, url and describe1–describe6 slots are filled
 * from the source object. The text builder asks circleManager, friendManager and accountManager to
 * resolve mentions. The single-media and file builders also copy files to paths taken from the
 * message, so those calls touch disk.
 */
package com.velrito.turnover.manager.chat

import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.extension.toJsonTree
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.manager.rtc.RTCResult
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.coverPath
import com.velrito.turnover.model.message.originPath
import com.velrito.turnover.model.message.refreshUUID
import com.velrito.turnover.model.message.media.CombineMessages
import com.velrito.turnover.model.moment.MomentModel
import java.io.File
import java.util.Date

object MessageFactory {

    /**
     * Plain text message. For circle sessions it also stores the ids of mentioned members in
     * describe1 as a comma-joined list, or null when none match.
     */
    fun create(text: String, session: SessionModel): MessageModel {
        val message = MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sendTime = Date().trueTime
            content = text
        }
        if (session.type == ChatType.CIRCLE) {
            // collect the circle members mentioned with "@name", excluding the current user
            val describe = mutableListOf<String>()
            val circle = circleManager.getCircle(session.target)
            val phone = accountManager.currentAccount?.phone
            // If the circle is unknown or no account is logged in, no mentions are collected and
            // describe1 ends up null.
            if (circle != null && phone != null) {
                // Candidates are the members plus the creator, with every occurrence of the
                // current user's phone removed, so self-mentions are never recorded.
                circle.members.toMutableList().apply {
                    add(circle.creator)
                    removeAll { it == phone }
                }.forEach {
                    val friend = friendManager.getFriend(it)
                    // Plain substring test on "@" plus the friend's display name; e.g. text "hi
                    // @Ann" with members u1 named Ann and u2 named Bo gives describe1 "u1".
                    if (text.contains("@${friend.info.name}")) {
                        describe.add(it)
                    }
                }
            }
            message.describe1 = if (describe.isNotEmpty()) describe.joinToString(",") else null
        }
        return message
    }

    /**
     * Card message for a friend; describe2 "0" tells it apart from the circle ("1") and interest
     * ("2") cards, which share type 16.
     */
    fun create(friend: FriendModel, session: SessionModel): MessageModel {
        return MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sendTime = Date().trueTime
            content = friend.info.name
            url = friend.info.avatar
            type = 16
            describe1 = friend.id
            describe2 = "0"
        }
    }

    fun create(circle: CircleModel, session: SessionModel): MessageModel {
        return MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sendTime = Date().trueTime
            content = circle.name
            url = circle.avatar
            type = 16
            describe1 = circle.id
            describe2 = "1"
            // The count is the member list size plus one, e.g. 4 members gives "5". The mention
            // logic above likewise adds the creator on top of members.
            describe3 = (circle.members.size + 1).toString()
        }
    }

    fun create(interest: InterestModel, session: SessionModel): MessageModel {
        return MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sendTime = Date().trueTime
            content = interest.name
            url = interest.avatar
            type = 16
            describe1 = interest.id
            describe2 = "2"
            // Same plus-one count as for circles.
            describe3 = (interest.members.size + 1).toString()
        }
    }

    /**
     * Maps media type to message type (1 and 2 to 1, 3 to 2, 4 to 3, 5 to 4) and fills size,
     * dimensions, duration or coordinates. Any other media type leaves the type and slots unset,
     * but the files are still moved.
     */
    fun create(media: MediaModel, session: SessionModel): MessageModel {
        val message = MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sendTime = Date().trueTime
        }
        message.apply {
            when(media.type) {
                1, 2 -> {
                    type = 1
                    describe1 = media.width.toString()
                    describe2 = media.height.toString()
                    describe3 = media.fileSize.toString()
                    describe6 = media.ext
                }
                3 -> {
                    type = 2
                    describe1 = media.width.toString()
                    describe2 = media.height.toString()
                    describe3 = media.fileSize.toString()
                    describe6 = media.ext
                }
                4 -> {
                    type = 3
                    describe1 = media.duration.toString()
                    content = media.note
                    describe6 = media.ext
                    describe3 = media.fileSize.toString()
                }
                5 -> {
                    type = 4
                    describe1 = media.width.toString()
                    describe2 = media.height.toString()
                    // For this type describe3 holds the longitude instead of the file size, and
                    // describe5 holds the latitude.
                    describe3 = media.longitude.toString()
                    describe5 = media.latitude.toString()
                    describe6 = media.ext
                    content = media.note
                }
            }
            // 封面移动
            if (media.coverPath.isNotEmpty()) {
                try {
                    val file = File(media.coverPath)
                    // copyTo with overwrite false throws if the target exists. The source is
                    // deleted only after a successful copy, and any failure is printed and
                    // ignored, so the message is returned either way.
                    file.copyTo(File(coverPath), false).apply {
                        file.delete()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // 原片移动
            try {
                // The original move is attempted whether or not filePath is empty. A failure here
                // is printed and the message is still returned.
                val file = File(media.filePath)
                file.copyTo(File(originPath), false).apply {
                    file.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return message
    }

    /**
     * Several media in one message; fillLocalMedias receives a new mutable list, so the caller's
     * list itself is not passed on.
     */
    fun create(medias: List<MediaModel>, session: SessionModel): MessageModel {
        val message = MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sendTime = Date().trueTime
            type = 8
        }
        message.media.imageGroup.fillLocalMedias(medias.toMutableList(), message)
        return message
    }

    /**
     * The whole moment is serialized into describe1. Unlike the text builders, this one also sets
     * sessionType.
     */
    fun create(moment: MomentModel, session: SessionModel): MessageModel {
        return MessageModel().apply {
            refreshUUID()
            sessionType = session.type
            sessionId = session.id
            sendTime = Date().trueTime
            type = 10
            url = "1"
            describe1 = moment.toJson()
        }
    }

    /**
     * Returns null when the network media has neither video nor image. Video wins when both are
     * present, and describe4 carries the image in both cases.
     */
    fun create(content: NetMediaModel, session: SessionModel): MessageModel? {
        val message = MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sendTime = Date().trueTime
            describe1 = content.width.toString()
            describe2 = content.height.toString()
            describe3 = content.fileSize.toString()
            describe6 = content.ext
        }
        var good = true
        if (content.video != null) {
            message.type = 2
            message.url = content.video
            message.describe4 = content.image
        } else if (content.image != null) {
            message.type = 1
            message.url = content.image
            message.describe4 = content.image
        } else {
            good = false
        }
        return if (good) message else null
    }

    /**
     * Copies the file to the message's origin path without deleting the source. A failed copy is
     * printed, and the message still returns with name, extension and length read from the source
     * file.
     */
    fun create(file: File, session: SessionModel): MessageModel {
        return MessageModel().apply {
            refreshUUID()
            sessionType = session.type
            sessionId = session.id
            sendTime = Date().trueTime
            type = 11
            content = file.name
            describe6 = file.extension
            describe3 = file.length().toString()
        }.apply {
            try {
                file.copyTo(File(originPath), false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Important info gets type -1, otherwise -2. The caller's subtype goes into describe6 as a
     * string, and source is 1.
     */
    fun createInfoMessage(info: String, describe1: String? = null, important: Boolean = false, type: Int = 0, session: SessionModel): MessageModel {
        return MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sendTime = Date().trueTime
            content = info
            this.type = if (important) -1 else -2
            source = 1
            this.describe1 = describe1
            this.describe6 = type.toString()
        }
    }

    /**
     * Type -4 message; describe1–3 and the subtype in describe6 are passed straight through.
     */
    fun createWarningMessage(text: String, describe1: String? = null, describe2: String? = null, describe3: String? = null, type: Int = 0, session: SessionModel): MessageModel {
        return MessageModel().apply {
            source = 1
            refreshUUID()
            sessionId = session.id
            sendTime = Date().trueTime
            content = text
            this.type = -4
            this.describe1 = describe1
            this.describe2 = describe2
            this.describe3 = describe3
            this.describe6 = type.toString()
        }
    }

    /**
     * Attributed to the session id as sender, with source 1 and status 2.
     */
    fun createFakeMessage(content: String, session: SessionModel): MessageModel {
        return MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sender = session.id
            type = 0
            source = 1
            this.content = content
            status = 2
            sendTime = Date().trueTime
        }
    }

    /**
     * The session and direction of this call record depend on who started the call.
     */
    fun createRTCMessage(result: RTCResult): MessageModel {
        val message = MessageModel().apply {
            refreshUUID()
            type = 5
            content = result.result
            status = 2
            sendTime = Date().trueTime
            describe1 = result.type.toString()
        }
        // Without a logged-in account, sessionId, sender and source stay unset.
        accountManager.currentAccount?.phone?.let {
            // If the current user is the originator, the session is with the responder, the sender
            // is self and source is 0. Otherwise the session is with the originator, who becomes
            // the sender, and source is 1.
            if (it == result.originator) {
                message.sessionId = SessionModel.getSessionId(result.responder, it, 0)
                message.sender = it
                message.source = 0
            } else {
                message.sessionId = SessionModel.getSessionId(result.originator, it, 0)
                message.sender = result.originator
                message.source = 1
            }
        }
        return message
    }

    /**
     * A null link leaves describe1 and describe2 null; url is the literal "1", as in the moment
     * builder.
     */
    fun create(url: LinkModel?, text: String, session: SessionModel): MessageModel {
        return MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sendTime = Date().trueTime
            type = 7
            content = text
            this.url = "1"
            describe1 = url?.title
            describe2 = url?.content
        }
    }

    /**
     * Returns null for an empty list. The title comes from the first message's session, not the
     * target session. Session type 0 names the current user and the friend; any other type names
     * the circle. Each name has a fixed fallback label.
     */
    fun createForCombine(messages: List<MessageModel>, session: SessionModel): MessageModel? {
        return messages.firstOrNull()?.let {
            MessageModel().apply {
                refreshUUID()
                sessionType = session.type
                sessionId = session.id
                sendTime = Date().trueTime
                type = 12
                val target = SessionModel.getTarget(it.sessionId, accountManager.currentAccount?.phone ?: "", it.sessionType)
                content = if (it.sessionType == 0) {
                    val friend = friendManager.getFriend(target)
                    "${accountManager.currentAccount?.info?.name ?: "我"}和${friend.info.name}的聊天记录"
                } else {
                    "${circleManager.getCircle(target)?.name ?: "群"}的聊天记录"
                }
                // Messages are sorted by sendTime ascending before serializing, so input order
                // does not matter; e.g. times 30, 10, 20 are stored as 10, 20, 30.
                describe1 = CombineMessages(messages.sortedBy { m ->
                    m.sendTime
                }.toMutableList()).toJson()
            }
        }
    }

    /**
     * Type 13, attributed to the session id as sender, carrying the given url and optional
     * content.
     */
    fun createForWeb(content: String?, url: String, session: SessionModel): MessageModel {
        return MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sender = session.id
            type = 13
            source = 1
            this.content = content
            this.url = url
            status = 2
            sendTime = Date().trueTime
        }
    }

    /**
     * sessionType is forced to 5 and sendTime to 1 whatever the session is, with empty content and
     * type -3.
     */
    fun createSecretMark(session: SessionModel): MessageModel {
        return MessageModel().apply {
            source = 1
            refreshUUID()
            sessionId = session.id
            sessionType = 5
            sendTime = 1
            content = ""
            type = -3
        }
    }

    /**
     * Carries only the type code 14; no content, url or describe slots are set.
     */
    fun createMakeFriendMessage(session: SessionModel): MessageModel {
        return MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sendTime = Date().trueTime
            type = 14
        }
    }

    /**
     * Same shape as the message above, with type 15.
     */
    fun createVisionInviteMessage(session: SessionModel): MessageModel {
        return MessageModel().apply {
            refreshUUID()
            sessionId = session.id
            sendTime = Date().trueTime
            type = 15
        }
    }

    /**
     * Rebuilds the message from its JSON tree and restamps it for the target session with a new
     * UUID and time. It also clears the destroy, urgent and anonymous flags. If deserialization
     * yields null, a blank MessageModel is returned.
     */
    fun copy(message: MessageModel, session: SessionModel): MessageModel {
        return message.toJsonTree().fromJson(MessageModel::class.java)?.apply {
            refreshUUID()
            sendTime = Date().trueTime
            sessionType = session.type
            sessionId = session.id
            destroy = 0
            urgent = false
            anonymous = false
        } ?: MessageModel()
    }
}
