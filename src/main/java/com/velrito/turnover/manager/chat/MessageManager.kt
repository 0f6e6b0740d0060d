/*
 * Keeps one account's chat messages in step between the local database, the socket and the UI,
 * keyed by the account id passed in. Outgoing messages run on sendingQueue: each is stored,
 * announced, parked in sendingMessageDic, optionally uploaded, checked against the session's rules
 * by checkAndSend and sent by networkSend, with the final status written back. Incoming and
 * operation packets arrive through EventBus, are filtered and stored, then grouped per session for
 * the list and session notifications. Read times drive timed burning through burnQueue. Every
 * change is broadcast as an EventBus Event, so callers must call deinit to stop receiving events.
 */
package com.velrito.turnover.manager.chat

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.isUrl
import com.velrito.turnover.common.extension.splitWithUrls
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.database.Database
import com.velrito.turnover.database.deleteDestroyedMessages
import com.velrito.turnover.database.deleteMessages
import com.velrito.turnover.database.getConferenceMessages
import com.velrito.turnover.database.getLastMessage
import com.velrito.turnover.database.getMessage
import com.velrito.turnover.database.getMessages
import com.velrito.turnover.database.getNormalMessages
import com.velrito.turnover.database.insert
import com.velrito.turnover.database.searchMessages
import com.velrito.turnover.database.update
import com.velrito.turnover.database.updateMessageMedia
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.account.pushBlocker
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.account.socketProvider
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.manager.rtc.RTCResult
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.interest.isBanned
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.MessageROModel
import com.velrito.turnover.model.message.MessageType
import com.velrito.turnover.model.message.media.MessageUrlMedia
import com.velrito.turnover.model.message.needUpload
import com.velrito.turnover.network.websocket.burn
import com.velrito.turnover.network.websocket.read
import com.velrito.turnover.network.websocket.revoke
import com.velrito.turnover.network.websocket.revokeAllMessage
import com.velrito.turnover.network.websocket.send

import java.io.File
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessageManager(private val id: String) {
    /**
     * Resolved once at construction; the !! throws a NullPointerException if no account database
     * is open when the manager is created.
     */
    private val db = Database.INSTANCE.account!!
    /**
     * In-flight outgoing messages by id, guarded by synchronized(writeQueue); an entry stays until
     * a send succeeds, so query methods can return the live instance instead of the stored copy.
     */
    private val sendingMessageDic = hashMapOf<String, MessageModel>()
    /**
     * The three queues are created lazily on first use; sendingQueue runs the body of every send
     * call in posting order.
     */
    private val sendingQueue by lazy { DispatchQueue("MessageManager/sendingQueue") }
    private val writeQueue by lazy { DispatchQueue("MessageManager/writeQueue") }
    private val burnQueue by lazy { DispatchQueue("MessageManager/burnQueue") }
    /**
     * Only key membership matters here, since the value is the same id: it holds ids from type-1
     * operations that came in before the message itself, and receive drops and clears them.
     */
    private val revokeMessageIdDic = hashMapOf<String, String>()//错序的撤回消息
    private val messageFilter = MessageFilter()

    /**
     * Registration makes onEventBus live as soon as the object exists; deinit is the matching
     * unregister.
     */
    init {
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        burnQueue.cleanupQueue()
        EventBus.getDefault().unregister(this)
    }

    /**
     * POSTING delivers on whichever thread posted the event, so the handlers below run on the
     * socket or RTC thread; unlisted actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_rtc_completed" -> createRTCMessage(event)

            "WSPackageIntent/NORMAL_MESSAGE" -> receiveMessagesFromSocket(event)
            "WSPackageIntent/OPERATION_MESSAGE" -> operationMessageFromSocket(event)
        }
    }

    /**
     * The cast is unchecked because of erasure: a payload that is not a List yields null and is
     * ignored, but element types are not verified.
     */
    @Suppress("UNCHECKED_CAST")
    fun receiveMessagesFromSocket(event: Event) {
        val messages = event.obj1 as? List<MessageModel>
        if (messages != null) {
            receive(messages)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun operationMessageFromSocket(event: Event) {
        // Handles four operation kinds by mro.type; any other value falls through without effect.
        val messages = event.obj1 as? List<MessageROModel>
        if (messages != null) {
            for (mro in messages) {
                when (mro.type) {
                    1 -> {
                        val m = db.getMessage(mro.messageId)
                        if (m != null) {
                            delete(listOf(m))
                        } else {
                            // The target is not stored yet, so its id is remembered and receive
                            // discards the message when it arrives later.
                            revokeMessageIdDic[mro.messageId] = mro.messageId
                        }
                    }
                    2 -> {
                        val messages = db.getMessages(mro.sessionId, null)
                        // Only messages with source 1, the value receive assigns to incoming
                        // messages, are removed from the session.
                        delete(messages.filter { it.source == 1 })
                    }
                    3 -> {
                        val m = db.getMessage(mro.messageId)
                        if (m != null) {
                            // Marks the message read with time 1 (only if it had no read time),
                            // then handles burning immediately instead of waiting for a delay.
                            update(m, 1)
                            timeToBurn(m)
                        }
                    }
                    4 -> {
                        val m = db.getMessage(mro.messageId)
                        if (m != null) {
                            // Type 4 carries a read time; without one the operation is skipped.
                            if (mro.time != null) update(m, mro.time!!)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a page from the database, swaps in the in-flight instance from sendingMessageDic where
     * one exists, and highlights the message whose sendTime equals session.atTime.
     */
    fun getMessages(session: SessionModel, startTime: Long? = null, count: Int? = 30): MutableList<MessageModel> {
        val res = db.getMessages(session.id, count, time = startTime)
        for (i in res.indices) {
            val m = synchronized(writeQueue) { sendingMessageDic[res[i].id] }
            if (m != null) {
                val origin = res[i]
                res[i] = m
                if (origin.sendTime == session.atTime) {
                    // Clearing atTime on the first match means a later page or call highlights
                    // nothing, even if another message has the same sendTime.
                    session.atTime = 0L
                    m.appearance.showHighlighted = true
                }
            } else res[i].also {
                if (it.sendTime == session.atTime) {
                    session.atTime = 0L
                    it.appearance.showHighlighted = true
                }
            }
        }
        return res
    }

    fun getDividerMessage(session: SessionModel, time: Long): MessageModel? {
        // Returns at most one message, with time passed as the last argument; null when the
        // session has none.
        return db.getMessages(session.id, 1, null, null, time).firstOrNull()
    }

    fun getHistoryMessages(
        sessionId: String,
        soonerThanTime: Long,
        count: Int = 30,
        messageTypes: List<Int>? = null
    ): MutableList<MessageModel> {
        val res = db.getMessages(sessionId, count, messageTypes, soonerThanTime)
        for (i in 0 until res.size) {
            // Same substitution as getMessages so pending sends show their live status, without
            // any highlighting.
            synchronized(writeQueue) { sendingMessageDic[res[i].id] }?.also {
                res[i] = it
            }
        }
        return res
    }

    fun getNormalMessages(
        sessionId: String,
        soonerThanTime: Long,
        count: Int = 30,
        messageTypes: List<Int>? = null
    ): MutableList<MessageModel> {
        val res = db.getNormalMessages(sessionId, count, messageTypes, soonerThanTime)
        for (i in 0 until res.size) {
            synchronized(writeQueue) { sendingMessageDic[res[i].id] }?.also {
                res[i] = it
            }
        }
        return res
    }

    fun getConferenceMessages(sessionId: String, startTime: Long): MutableList<MessageModel> {
        val res = db.getConferenceMessages(sessionId, startTime)
        for (i in 0 until res.size) {
            synchronized(writeQueue) { sendingMessageDic[res[i].id] }?.also {
                res[i] = it
            }
        }
        return res
    }

    fun searchMessages(text: String?, index: Int, sessionId: String): List<MessageModel> {
        // A null query yields an empty list without touching the database.
        if (text == null) return ArrayList()
        return db.searchMessages(text, index, sessionId)
    }

    fun getMessage(messageId: String): MessageModel? {
        return db.getMessage(messageId)
    }

    //发送消息
    fun send(message: MessageModel, session: SessionModel, syncStatus: Boolean = true, completion: ((Boolean, MessageModel?) -> Unit)? = null) {
        // Session flags are read now, on the caller's thread, so a change to the session after
        // this call does not affect the queued message.
        val anonymous = session.anonymous
        val destroy = session.destroy
        val urgent = session.urgent
        sendingQueue.postRunnable({
            // Status path: stored as 0, set to 1 in memory while sending, then written as 2 on
            // success or 0 on failure.
            message.source = 0
            message.sender = id
            message.sessionId = session.id
            message.sessionType = session.type
            message.status = 0
            if (syncStatus) {
                message.anonymous = anonymous
                message.destroy = destroy
                message.urgent = urgent
            }
            db.insert(message)
            message.status = 1
            val messages = listOf(message)
            // The message is shown in the list and session before any network work, so the UI sees
            // it immediately in its sending state.
            notifyAddMessages(messages, session.id)
            sessionManager.addSessionMessages(session.id, messages)
            synchronized(writeQueue) { sendingMessageDic[message.id] = message }
            if (message.needUpload()) {
                // Media messages are uploaded first; only after a successful upload are the media
                // fields stored and the packet sent.
                MediaUploader.INSTANCE.uploadMessage(message) { success ->
                    if (success) {
                        db.updateMessageMedia(message)
                        checkAndSend(message, session) { success ->
                            message.status = if (success) 2 else 0
                            db.update(message.id, message.status)
                            if (success) {
                                synchronized(writeQueue) { sendingMessageDic.remove(message.id) }
                                sessionManager.session(session.id, message) //最后消息更新
                            }
                            // Completion always runs on the main queue and gets the message only
                            // on success.
                            DispatchQueue.main.post { completion?.invoke(success, if (success) message else null) }
                        }
                    } else {
                        // On upload failure the stored row keeps the status 0 it was inserted with
                        // and the id remains in sendingMessageDic.
                        message.status = 0
                        DispatchQueue.main.post { completion?.invoke(false, null) }
                    }
                    message.sessionId = session.id
                }
            } else {
                checkAndSend(message, session) { success ->
                    message.status = if (success) 2 else 0
                    db.update(message.id, message.status)
                    if (success) {
                        synchronized(writeQueue) { sendingMessageDic.remove(message.id) }
                        sessionManager.session(session.id, message) //最后消息更新
                    }
                    DispatchQueue.main.post { completion?.invoke(success, if (success) message else null) }
                }
                message.sessionId = session.id
            }
        })
    }

    //发送文字
    fun send(text: String, session: SessionModel, completion: ((Boolean, MessageModel?) -> Unit)? = null): MessageError? {
        // A filter error stops the send before any message exists; the error is toasted and
        // returned to the caller.
        messageFilter.check(text, session)?.let {
            DispatchQueue.main.post {
                appContext.toast(it.sendingDescription)
            }
            return it
        }

        val msg = MessageFactory.create(text, session)
        send(msg, session, completion = completion)
        // EVENT_SEND_MESSAGE fires once the message is queued, not after delivery.
        EventBus.getDefault().post(Event(action = EVENT_SEND_MESSAGE, obj1 = session.id))
        return null
    }

    fun sendUrls(urlText: String, session: SessionModel): MessageError? {
        messageFilter.check(urlText, session)?.let {
            DispatchQueue.main.post {
                appContext.toast(it.sendingDescription)
            }
            return it
        }
        // Runs off the caller's thread because it sleeps between parts.
        DispatchQueue.global.postRunnable({
            val splits = urlText.splitWithUrls()
            for (s in splits) {
                // Each piece becomes its own message: URL pieces go through the link factory with
                // null link data, the rest as plain text.
                val msg = if (s.isUrl()) {
                    MessageFactory.create(null, s, session)
                } else {
                    MessageFactory.create(s, session)
                }
                send(msg, session)
                // The 500 ms pause between queued sends keeps their creation order and timestamps
                // apart.
                Thread.sleep(500)
            }
            EventBus.getDefault().post(Event(action = EVENT_SEND_MESSAGE, obj1 = session.id))
        })
        return null
    }

    //发送媒体
    fun send(medias: List<MediaModel>, session: SessionModel, completion: ((Boolean, MessageModel?) -> Unit)? = null): Boolean {
        var success = true
        // Media types 1 and 2 can be grouped; everything else is sent one by one.
        val multis = medias.filter { it.type == 1 || it.type == 2 }
        val singles = medias.filter { it.type != 1 && it.type != 2 }
        // Example: three type-1 items plus one other give one combined message for the three, and
        // only the fourth goes through the loop; with a single type-1 item, all media go through
        // the loop individually.
        val handles = if (multis.size > 1) {
            val msg = MessageFactory.create(multis, session)
            send(msg, session, completion = completion)
            singles
        } else {
            medias
        }
        for (media in handles) {
            // Filter errors skip just that item and make the return false; grouped items were sent
            // above without this check.
            val error = messageFilter.check(media)
            if (error != null) {
                DispatchQueue.main.post {
                    appContext.toast(error.sendingDescription)
                }
                success = false
                continue
            }
            // Type 0 media passes the filter but creates no message.
            if (media.type != 0) {
                val msg = MessageFactory.create(media, session)
                send(msg, session, completion = completion)
            }
        }
        EventBus.getDefault().post(Event(action = EVENT_SEND_MESSAGE, obj1 = session.id))
        return success
    }

    //发送媒体
    fun send(medias: List<MediaModel>, sessions: List<SessionModel>, completion: ((Boolean) -> Unit)? = null): Boolean {
        // An empty target list fails at once, calling completion synchronously.
        if (sessions.isEmpty()) {
            completion?.invoke(false)
            return false
        }
        return if (sessions.size == 1) {
            send(medias, sessions.first()) { success, _ -> completion?.invoke(success) }
        } else {
            // The media are sent to the first session only; once that message succeeds it is
            // forwarded to the remaining sessions, so a failure there sends nothing to the others.
            val sessionList = ArrayList(sessions)
            val session = sessionList.first()
            sessionList.removeAt(0)
            send(medias, session) { success, msg ->
                if (success && msg != null) {
                    forward(listOf(msg), sessionList)
                }
                completion?.invoke(success)
            }
        }
    }

    //发送URL
    fun send(url: LinkModel, text: String, session: SessionModel, completion: ((Boolean, MessageModel?) -> Unit)? = null) {
        val msg = MessageFactory.create(url, text, session)
        send(msg, session, completion = completion)
        EventBus.getDefault().post(Event(action = EVENT_SEND_MESSAGE, obj1 = session.id))
    }

    //发送文件 -> 文件
    fun send(file: File, session: SessionModel, completion: ((Boolean, MessageModel?) -> Unit)? = null): MessageError? {
        messageFilter.check(file)?.let {
            DispatchQueue.main.post {
                appContext.toast(it.sendingDescription)
            }
            return it
        }
        val msg = MessageFactory.create(file, session)
        send(msg, session, completion = completion)
        EventBus.getDefault().post(Event(action = EVENT_SEND_MESSAGE, obj1 = session.id))
        return null
    }

    //发送加入的消息
    fun sendJoinCircle(target: String, inviter: String?, isStranger: Boolean, session: SessionModel) {
        // The text depends on whether the joining target is this account.
        val text = if (target == id) "您已加入群聊" else "有人加入了群聊"
        // With an inviter "u1" and target "u2" the arguments are ("u1", "u2"); without an inviter
        // they are ("u2", null). The stranger flag is passed as the string "true" or null.
        val msg = MessageFactory.createWarningMessage(text, inviter ?: target, inviter?.let { target }, if (isStranger) "true" else null, 0, session)
        send(msg, session, completion = null)
        EventBus.getDefault().post(Event(action = EVENT_SEND_MESSAGE, obj1 = session.id))
    }

    fun sendJoinInterest(target: String, inviter: String?, isStranger: Boolean, session: SessionModel) {
        val msg = MessageFactory.createWarningMessage("有人加入了群聊", inviter ?: target, inviter?.let { target }, if (isStranger) "true" else null, 0, session)
        send(msg, session, completion = null)
        EventBus.getDefault().post(Event(action = EVENT_SEND_MESSAGE, obj1 = session.id))
    }


    //发送提示信息
    fun send(info: String, describe1: String? = null, important: Boolean = false, type: Int = 0, inDB: Boolean = true, session: SessionModel) {
        // Builds a local notice that never reaches the socket; it is marked status 2 at once.
        val msg = MessageFactory.createInfoMessage(info, describe1, important, type, session)
        msg.status = 2
        // With inDB false the notice appears in the open list only and is gone on reload.
        if (inDB) {
            db.insert(msg)
        }
        val messages = listOf(msg)
        notifyAddMessages(messages, session.id)
        // Only important notices reach the session list.
        if (important) {
            sessionManager.addSessionMessages(session.id, messages)
        }
    }

    //发送提示信息
    fun sendInfoToTarget(target: String, session: SessionModel) {
        // Unlike the notice overload above, this one goes through the full send pipeline and is
        // sent over the network.
        val msg = MessageFactory.createInfoMessage(target, null, true, 0, session)
        send(msg, session, completion = null)
        EventBus.getDefault().post(Event(action = EVENT_SEND_MESSAGE, obj1 = session.id))
    }

    fun sendSecretMark(session: SessionModel) {
        // Stored and added to the session, but no MESSAGE_LIST_ADD is posted for it.
        val msg = MessageFactory.createSecretMark(session)
        msg.status = 2
        db.insert(msg)
        val messages = listOf(msg)
        sessionManager.addSessionMessages(session.id, messages)
    }

    /**
     * Incoming batch: duplicates by id, blocked sessions, pre-revoked ids and destroyed messages
     * are dropped; the rest are marked incoming and stored one by one.
     */
    fun receive(messages: List<MessageModel>) {
        //过滤没必要展示的消息
        val filtered = ArrayList<MessageModel>()
        messages.distinctBy { it.id }.forEach { msg ->
            if (pushBlocker.isBlockedMessage(msg.sessionId)) return@forEach

            if (revokeMessageIdDic[msg.id] != null) {
                revokeMessageIdDic.remove(msg.id)
                return@forEach
            }

            if (msg.isDestroyed()) return@forEach//销毁消息

            msg.status = 3
            msg.source = 1
            filtered.add(msg)

            db.insert(msg)
        }
        // Sorted by sendTime so each session receives its messages in chronological order
        // regardless of socket order.
        filtered.sortBy { it.sendTime }

        //会话
        val separateSessionMessages = linkedMapOf<String, MutableList<MessageModel>>()
        for (msg in filtered) {
            val messageArray = separateSessionMessages.getOrPut(msg.sessionId) { arrayListOf() }
            messageArray.add(msg)
        }

        //最近的会话列表
        val separateLatestSessionMessages = linkedMapOf<String?, MutableList<MessageModel>>()
        for (msg in filtered) {
            // Messages whose type is not normal are grouped under the null key; since the loop
            // below only looks up session ids, they reach the message list but not
            // addSessionMessages.
            val condition = if (MessageType.isNormal(msg.type)) msg.sessionId else null
            val messageArray = separateLatestSessionMessages.getOrPut(condition) { arrayListOf() }
            messageArray.add(msg)
        }

        for (k in separateSessionMessages.keys) {
            val messageArray = separateSessionMessages[k]
            if (!messageArray.isNullOrEmpty()) notifyAddMessages(messageArray, k)//消息添加通知

            val messageLatest = separateLatestSessionMessages[k]
            if (!messageLatest.isNullOrEmpty()) sessionManager.addSessionMessages(k, messageLatest)
        }
    }

    //重新发送消息
    fun resend(message: MessageModel, session: SessionModel) {
        // The old copy is removed from the database and UI first, then the same object is sent
        // with a fresh time; syncStatus false keeps its own anonymous, destroy and urgent flags.
        delete(listOf(message))
        message.sendTime = Date().trueTime
        send(message, session, false)
    }

    fun forward(messages: List<MessageModel>, sessions: List<SessionModel>) {
        rewire(messages, sessions)
    }

    private fun rewire(messages: List<MessageModel>, sessions: List<SessionModel>) {
        // Zero or more than 100 messages show a toast and send nothing.
        if (messages.isEmpty()) {
            DispatchQueue.main.post {
                appContext.toast("转发的消息数量不能为0条")
            }
            return
        }
        if (messages.size > 100) {
            DispatchQueue.main.post {
                appContext.toast("转发的消息数量不能超过100条")
            }
            return
        } else if (messages.size == 1) {
            for (session in sessions) {
                val m = MessageFactory.copy(messages.first(), session)
                send(m, session, false)
            }
        } else {
            for (session in sessions) {
                val m = MessageFactory.createForCombine(messages, session)
                if (m != null) send(m, session, false)
            }
        }
        // The success toast appears once the sends are queued, before any delivery result.
        DispatchQueue.main.post {
            appContext.toast("转发成功")
        }
    }

    fun delete(messages: List<MessageModel>) {
        // Database rows go first, then per-session list and session updates, then one global
        // EVENT_DELETE_MESSAGE carrying all messages.
        db.deleteMessages(messages.map { it.id })

        val separateMessages = linkedMapOf<String, MutableList<MessageModel>>()
        for (msg in messages) {
            val messageArray = separateMessages.getOrPut(msg.sessionId) { arrayListOf() }
            messageArray.add(msg)
        }

        for (k in separateMessages.keys) {
            val messageArray = separateMessages[k]
            messageArray?.also {
                notifyDeleteMessages(it, k)
                sessionManager.delSessionMessages(k, it)
            }
        }

        EventBus.getDefault().post(Event(action = EVENT_DELETE_MESSAGE, obj1 = messages))
    }

    fun deleteDestroyedMessages(sessions: List<SessionModel>) {
        db.deleteDestroyedMessages(sessions.map { it.id })
        sessions.forEach {
            // A null lastMessage also passes this check, since null != 0, so those sessions are
            // reloaded too.
            if (it.lastMessage?.destroy != 0) {
                it.lastMessage = db.getLastMessage(it.id)
            }
        }
    }

    /**
     * Local deletion and the notice happen only after the server confirms; completion runs on the
     * main queue in both cases.
     */
    fun revoke(message: MessageModel, session: SessionModel, completion: ((Boolean) -> Unit)) {
        socketProvider.revoke(message, session) { success ->
            if (success) {
                delete(listOf(message))
                // Type 0 messages keep their content as the notice's second line with notice type
                // 1; other types get no content and notice type 0.
                val content = if (message.type == 0) message.content else null
                val noticeType = if (message.type == 0) 1 else 0
                send("你撤回了一条消息", describe1 = content, type = noticeType, session = session)
            }
            DispatchQueue.main.post {
                completion.invoke(success)
            }
        }
    }

    fun revokeAllMessage(session: SessionModel, completion: ((Boolean) -> Unit)) {
        socketProvider.revokeAllMessage(session) { success ->
            if (success) {
                val messages = db.getMessages(session.id, null)
                // Only messages with source 0, the value send assigns to outgoing ones, are
                // removed locally.
                delete(messages.filter { it.source == 0 })
                send("你撤回了所有消息", session = session)
            }
            DispatchQueue.main.post {
                completion.invoke(success)
            }
        }
    }

    /**
     * shouldTellRead is worked out from the message's state before this call changes readTime.
     */
    fun update(message: MessageModel, readTime: Long) {
        val shouldTellRead = message.destroy > 0
                && !message.isDestroyed()
                && message.source == 1

        // Only the first read time is kept; later calls leave readTime, the database and the read
        // receipt untouched.
        if (message.readTime == 0L) {
            message.readTime = readTime
            notifyUpdateMessage(message, message.sessionId)
            sessionManager.updateSessionMessage(message.sessionId, message)

            db.update(message.id, message.readTime)

            if (shouldTellRead) {
                tellRead(message, message.readTime)
            }
        }

        // Burn scheduling is checked on every call, even when the read time was already set.
        if (message.destroy > 0) {
            subscribeBurnMessage(message)//焚毁
        }
    }

    fun update(urlMessage: MessageModel, urlModel: LinkModel) {
        // Link media is filled only once; a message that already has a title returns early.
        if (urlMessage.media.url.title?.isNotEmpty() == true) return
        MessageUrlMedia.fill(urlMessage, urlModel)
        urlMessage.media.url.update(urlMessage)
        db.update(urlMessage)
    }

    private fun timeToBurn(message: MessageModel) {
        // Session types 4 and 5 drop the message entirely; other types only post MESSAGE_BURN.
        if (message.sessionType == 5 || message.sessionType == 4) {
            delete(listOf(message))
        } else {
            notifyBurnMessage(message, message.sessionId)
        }
        // Incoming messages also report the burn over the socket, with the result ignored;
        // sessions the manager cannot find are skipped.
        if (message.source == 1) {
            sessionManager.getSession(message.sessionId)?.let {
                socketProvider.burn(message, it) { }
            }
        }
    }

    private fun tellRead(message: MessageModel, time: Long) {
        sessionManager.getSession(message.sessionId)?.let {
            socketProvider.read(message, it, time) { }
        }
    }

    fun subscribeBurnMessage(message: MessageModel) {
        // Needs both a destroy period and a read time; otherwise nothing is scheduled.
        if (message.destroy <= 0) return
        if (message.readTime == 0L) return
        // Example: readTime 1000000, destroy 10 gives 1010000; at time 1004000 the delay is 6000
        // and the task runs after 6010. A non-positive delay schedules nothing.
        val delay = (message.readTime + message.destroy * 1000) - Date().trueTime
        if (delay > 0) {
            burnQueue.postRunnable({ timeToBurn(message) }, delay + 10)
        }
    }

    private fun createRTCMessage(event: Event) {
        val result = event.obj1 as? RTCResult
        if (result != null) {
            // The call record is stored and shown like an incoming message.
            val msg = MessageFactory.createRTCMessage(result)
            db.insert(msg)
            val messages = listOf(msg)
            notifyAddMessages(messages, msg.sessionId)
            sessionManager.addSessionMessages(msg.sessionId, messages)
            // Reason 6 also adds a local notice in the sender's friend session, creating that
            // session if needed.
            if (result.reason == 6) {
                val friend = friendManager.getFriend(msg.sender)
                val session = sessionManager.createSession(msg.sender, ChatType.FRIEND)
                send("${friend.displayName}开启了好友验证，您还不是他(她)的好友。请先发送邀请，对方通过后才能聊天。", type = 2, session = session)
            }
        }
    }

    /**
     * Applies per-session-type rules before the network; a rule that blocks calls
     * completion(false) and adds a local notice to the session.
     */
    private fun checkAndSend(message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) {
        when (session.type) {
            0, 5 -> {
                val friend = friendManager.getFriend(session.target)
                // Friend status 0 sends; status 1 blocks; any other status does neither.
                if (friend.status == 0) {
                    networkSend(message, session, completion)
                } else if (friend.status == 1) {
                    completion(false)
                    send(friend.displayName + "开启了好友验证，您还不是他(她)的好友。请先发送邀请，对方通过后才能聊天。", type = 2, session = session)
                }
            }

            1 -> {
                networkSend(message, session, completion)
                // Group messages with an atArray send it as a separate packet after the message,
                // with its result ignored.
                message.atArray?.also {
                    socketProvider.send(session, it) { }
                }
            }

            2 -> {
                val interest = interestManager.getInterest(session.target)
                // A banned member of the interest group is blocked; a missing interest does not
                // block.
                if (interest != null && interest.isBanned(id)) {
                    completion(false)
                    send("你被洞主禁言了", session = session)//被禁言了
                } else {
                    networkSend(message, session, completion)
                }
            }

            3 -> {
                // A negative remaining count blocks every type except 14.
                if (sessionManager.accost.getMessageCount(session.target) < 0 && message.type != 14) {
                    completion(false)
                    send("你已经不能再给他发消息了，互加好友解锁全部功能", type = 2, session = session)//话题已终止
                } else {
                    networkSend(message, session, completion)
                }
            }

            else -> {
                networkSend(message, session, completion)
            }
        }
    }

    private fun networkSend(message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) {
        // Robot sessions never touch the socket and report success straight away.
        if (session.type != ChatType.ROBOT) {
            socketProvider.send(message, session, completion)
        } else {
            completion(true)
        }
    }

    private fun notifyAddMessages(addMessages: List<MessageModel>, sessionId: String) {
        // Every list add or delete also posts session_message_changed for the same session.
        EventBus.getDefault().post(Event("MESSAGE_LIST_ADD", sessionId, addMessages))
        notifySessionMessageChanged(sessionId)
    }

    private fun notifyDeleteMessages(deleteMessages: List<MessageModel>, sessionId: String) {
        EventBus.getDefault().post(Event("MESSAGE_LIST_DELETE", obj1 = sessionId, obj2 = deleteMessages))
        notifySessionMessageChanged(sessionId)
    }

    private fun notifyBurnMessage(burnMessage: MessageModel, sessionId: String?) {
        EventBus.getDefault().post(Event("MESSAGE_BURN", sessionId, burnMessage))
    }

    private fun notifyUpdateMessage(updateMessage: MessageModel, sessionId: String?) {
        EventBus.getDefault().post(Event("MESSAGE_UPDATE", sessionId, updateMessage))
    }

    fun notifySessionMessageChanged(sessionId: String) {
        EventBus.getDefault().post(Event("session_message_changed", sessionId))
    }

    fun notifyQuitSession(sessionId: String) {
        EventBus.getDefault().post(Event("session_quit", sessionId))
    }

    companion object {
        /**
         * Action names posted on EventBus after sends and deletions.
         */
        const val EVENT_DELETE_MESSAGE = "event_delete_message"
        const val EVENT_SEND_MESSAGE = "event_send_message"
    }
}
