/*
 * Assembles the WSRequest objects that the websocket layer sends, and keeps no state of its own.
 * Most builders follow the same path: they wrap a payload in WSBodyContent with a numeric content
 * type, address it with a WSBodyProp from a sender to receivers, nest that in WSMessageBody and
 * WSMessageRequestData, and target "/send-message" with the content's id as the request id. The
 * presence builders post a BlankModel to "/user-online" or "/user-offline", and the pull builder
 * targets "/get-message". Senders and titles are read at call time from accountManager,
 * circleManager and interestManager.
 */
package com.velrito.turnover.network.websocket

import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.anonymous.AnonymousOrder
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.conference.ConferencePackage
import com.velrito.turnover.manager.conference.mrtc.MRTCPackage
import com.velrito.turnover.manager.push.ForcePushModel
import com.velrito.turnover.manager.refresh.RefreshModel
import com.velrito.turnover.manager.reply.ReplyModel
import com.velrito.turnover.manager.rtc.RTCPackage
import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.MessageROModel
import com.velrito.turnover.network.http.response.BlankModel
import com.velrito.turnover.network.websocket.core.WSMessageRequestData
import com.velrito.turnover.network.websocket.core.WSReceiveData
import com.velrito.turnover.network.websocket.core.WSRequest
import java.util.Date
import java.util.UUID

object WSRequestFactory {

    /**
     * Builds the pull request for one receiver along with the ids already read. This is the only
     * builder that sets retryCallback, and its request id is a fresh random UUID rather than a
     * content id.
     */
    fun createRequestForReceive(receiver: String, read: List<String>): WSRequest {
        val data = WSReceiveData(receiver, read)
        return WSRequest(
            "/get-message", UUID.randomUUID().toString(), data
        ).apply {
            retryCallback = true
        }
    }

    fun createRequestForMessage(
        message: MessageModel, session: SessionModel, receivers: List<String>
    ): WSRequest {
        // A title is looked up only for CIRCLE and INTEREST sessions, using session.target. It
        // stays null for any other type, or when the lookup finds no circle or interest.
        var title: String? = null
        if (session.type == ChatType.CIRCLE) {
            title = circleManager.getCircle(session.target)?.name
        } else if (session.type == ChatType.INTEREST) {
            title = interestManager.getInterest(session.target)?.name
        }
        // The push flag given to the content is 0 for ANONYMOUS sessions and 1 for every other
        // type, so a CIRCLE message goes out with 1.
        var isPush = if (session.type == ChatType.ANONYMOUS) {
            false
        } else {
            true
        }
        // Content type 0 carries the message model itself, keyed by the message id and tagged with
        // the session type and title.
        val content = WSBodyContent(0, message, session.type, message.id, if (isPush) 1 else 0, title)
        val prop = WSBodyProp(content.id, 0, message.sender, receivers, 2, null)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", content.id, data)
    }

    fun createRequestForRemoteOperation(
        messageROType: Int, message: MessageModel, session: SessionModel, time: Long? = null, receivers: List<String>,
    ): WSRequest {
        val account = accountManager.currentAccount
        // Without a current account the sender falls back to an empty string, and that same value
        // goes into both the operation record and the prop.
        val sender = account?.phone ?: ""
        val ro = MessageROModel(message.id, session.id, sender, messageROType, time)
        // Content type 3 with push value 2, built with the five-argument form, so no title is
        // passed.
        val content = WSBodyContent(3, ro, session.type, message.id, 2)
        val prop = WSBodyProp(content.id, 0, sender, receivers, 2, null)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", content.id, data).apply {
            level = 1
        }
    }

    fun createRequestForScreenshot(
        session: SessionModel, sender: String, receivers: List<String>
    ): WSRequest {
        // One random id serves as both the operation id and the content id, so the request id
        // matches it too.
        val messageId = UUID.randomUUID().toString()
        // Unlike the remote-operation builder, this record uses session.target instead of
        // session.id, fixes the operation type at 5 and stamps it with Date().trueTime.
        val ro = MessageROModel(
            messageId, session.target, sender, 5, Date().trueTime
        )
        val content = WSBodyContent(3, ro, session.type, messageId, 0)
        val prop = WSBodyProp(content.id, 0, sender, receivers, 2, null)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", content.id, data).apply {
            level = 1
        }
    }

    fun createRequestForInvite(invite: InviteRecordModel, sender: String): WSRequest {
        val account = accountManager.currentAccount
        val name = account?.info?.name
        // Content type 1 with chat type 0 and push 1, addressed only to the invite's acceptor.
        val content = WSBodyContent(1, invite, 0, invite.id, 1)
        val prop = WSBodyProp(content.id, 0, sender, listOf(invite.acceptor), 2, null)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", content.id, data).apply {
            level = 1
        }
    }

    fun createRequestForInviteReply(invite: InviteRecordModel, sender: String): WSRequest {
        // The reply is built on the result of invite.copy(), with its content replaced by a fixed
        // text, and is then sent as content type 2 back to the invite's originator.
        val model = invite.copy().apply {
            this.content = "我接受了你的邀请，现在可以开始密聊了。"
        }
        val account = accountManager.currentAccount
        val name = account?.info?.name
        val content = WSBodyContent(2, model, 0, model.id, 1)
        val prop = WSBodyProp(content.id, 0, sender, listOf(model.originator), 2, null)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", content.id, data).apply {
            level = 1
        }
    }

    fun createRequestForRefresh(
        refresh: RefreshModel, sender: String, receivers: List<String>
    ): WSRequest {
        // Refresh models go out as content type 4 with push 0 and no title, at level 1.
        val content = WSBodyContent(4, refresh, 0, refresh.id, 0, null)
        val prop = WSBodyProp(content.id, 0, sender, receivers, 2, null)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", content.id, data).apply {
            level = 1
        }
    }

    fun createRequestForAnonymous(anonymous: AnonymousOrder, receivers: List<String>): WSRequest {
        // Content type 16. The sender comes from the order itself, and unlike most send builders
        // this one leaves level as constructed.
        val content = WSBodyContent(16, anonymous, 0, anonymous.id, 0, null)
        val prop = WSBodyProp(content.id, 0, anonymous.sender, receivers, 2, null)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", content.id, data)
    }

    fun createRequestForRTC(rtcPackage: RTCPackage, sender: String, receiver: String): WSRequest {
        // media types 1 and 2 are sent as content type 6, everything else as 5
        val type = when {
            rtcPackage.mediaType == 1 || rtcPackage.mediaType == 2 -> 6
            else -> 5
        }
        val currentAccount = accountManager.currentAccount
        // only the originator's own packages are pushed
        val push = when {
            // Example: when the current account's phone equals the originator, package type 1
            // yields push 1, type 4 yields 3 and any other type yields 0. A package from another
            // originator, or one sent with no account, yields 0.
            currentAccount != null && rtcPackage.originator == currentAccount.phone -> {
                when (rtcPackage.type) {
                    1 -> 1
                    4 -> 3
                    else -> 0
                }
            }
            else -> 0
        }
        val content = WSBodyContent(type, rtcPackage, 0, rtcPackage.id, push, null)
        val prop = WSBodyProp(content.id, 0, sender, listOf(receiver), 2, null)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", content.id, data)
    }

    fun createRequestForMRTC(pkg: MRTCPackage, sender: String, receiver: String): WSRequest {
        // Content type 15, keyed by pkg.cid and sent to a single receiver without a level change.
        val content = WSBodyContent(15, pkg, 0, pkg.cid, 0, null)
        val prop = WSBodyProp(content.id, 0, sender, listOf(receiver), 2, null)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", content.id, data)
    }

    fun createRequestForConference(
        conference: ConferencePackage, sender: String, receivers: List<String>
    ): WSRequest {
        // Content type 14, keyed by the nested conference id. Push is 1 only for package type 0,
        // so a type 1 package is sent with 0.
        val content = WSBodyContent(
            14, conference, 0, conference.conference.id,
            if (conference.type == 0) 1 else 0, null
        )
        val prop = WSBodyProp(content.id, 0, sender, receivers, 2, null)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", content.id, data)
    }

    fun createRequestForReply(reply: ReplyModel, receivers: List<String>): WSRequest {
        // Content type 9, with the sender taken from the reply itself and no level change.
        val content = WSBodyContent(9, reply, 0, reply.id, 0, null)
        val prop = WSBodyProp(content.id, 0, reply.sender, receivers, 2, null)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", content.id, data)
    }

    fun createRequestForForce(forForce: String, session: SessionModel, receivers: List<String>): WSRequest {
        val account = accountManager.currentAccount
        // The prop's sender is the current account's phone, or an empty string when no account is
        // set.
        val phone = account?.phone ?: ""
        var title: String? = null
        if (session.type == ChatType.CIRCLE) {
            title = circleManager.getCircle(session.target)?.name
        } else if (session.type == ChatType.INTEREST) {
            title = interestManager.getInterest(session.target)?.name
        }
        val message = ForcePushModel(session.id, forForce)
        // The content is keyed by a fresh random id and sent as type 11 with push 1, carrying the
        // title resolved the same way as for regular messages.
        val messageId = UUID.randomUUID().toString()
        val content = WSBodyContent(11, message, 0, messageId, 1, title)
        val prop = WSBodyProp(content.id, 0, phone, receivers, 2, null)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", content.id, data).apply {
            level = 1
        }
    }

    fun createRequestForOnline(id: String): WSRequest {
        // The prop's owner and the request id are two separate random UUIDs. The user id is the
        // sender, there are no receivers, and level is raised to 1.
        val owner = UUID.randomUUID().toString()
        val prop = WSBodyProp(owner, 0, id, emptyList(), 2, null)
        val body = WSMessageBody(prop, BlankModel())
        val data = WSMessageRequestData(body)
        return WSRequest("/user-online", UUID.randomUUID().toString(), data).apply {
            level = 1
        }
    }

    /**
     * Mirrors the online builder field for field and differs only in the "/user-offline" path.
     */
    fun createRequestForOffline(id: String): WSRequest {
        val owner = UUID.randomUUID().toString()
        val prop = WSBodyProp(owner, 0, id, emptyList(), 2, null)
        val body = WSMessageBody(prop, BlankModel())
        val data = WSMessageRequestData(body)
        return WSRequest("/user-offline", UUID.randomUUID().toString(), data).apply {
            level = 1
        }
    }

}
