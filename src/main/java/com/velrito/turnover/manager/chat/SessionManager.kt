package com.velrito.turnover.manager.chat

import com.velrito.turnover.common.Event
import com.velrito.turnover.common.SESSION_MESSAGE_CHANGED
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.database.AccountDatabase
import com.velrito.turnover.database.Database
import com.velrito.turnover.database.deleteMessages
import com.velrito.turnover.database.deleteSession
import com.velrito.turnover.database.getAllSessions
import com.velrito.turnover.database.getLastMessage
import com.velrito.turnover.database.getUnreadCount
import com.velrito.turnover.database.insert
import com.velrito.turnover.database.moveMessages
import com.velrito.turnover.database.update
import com.velrito.turnover.database.updateSessionReadTime
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.all
import com.velrito.turnover.model.folderPath
import com.velrito.turnover.model.interest.allMembers
import com.velrito.turnover.model.message.MessageModel
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.Date

/**
 * The sessions of one account, kept in memory by session id and stored in the account database.
 * The "error" placeholder touches the database only when a member needs it.
 */
class SessionManager(private val id: String) {
    private val db: AccountDatabase by lazy { Database.INSTANCE.account!! }
    private val locker = Any()
    private val sessionsDic: LinkedHashMap<String, SessionModel> by lazy {
        db.getAllSessions().associateByTo(LinkedHashMap()) { it.id }
    }
    // The session whose chat screen is showing; its messages count as read on arrival.
    private var openedSessionId: String? = null

    val sorter = ChatSorter(id)
    val accost = AccostManager(id)

    val allSessions: List<SessionModel>
        get() = synchronized(locker) { ArrayList(sessionsDic.values) }

    fun deinit() {
        sorter.deinit()
        accost.deinit()
    }

    private fun sessionId(target: String, type: Int): String {
        // Apply and notice sessions use their fixed id as target.
        return if (type == ChatType.APPLY_MANAGE || type == ChatType.NOTICE) target else SessionModel.getSessionId(target, id, type)
    }

    fun getSession(sessionId: String): SessionModel? = synchronized(locker) { sessionsDic[sessionId] }

    fun getSession(target: String, type: Int): SessionModel? = getSession(sessionId(target, type))

    /**
     * Returns the stored session for target and type, creating and storing it when missing; a new
     * stranger session records who began it ([accostType]: this user unless a message made it).
     */
    fun createSession(target: String, type: Int, accostType: Int = AccostType.FROM_ME): SessionModel {
        val session = synchronized(locker) {
            sessionsDic[sessionId(target, type)]?.let { return it }
            val model = when (type) {
                ChatType.APPLY_MANAGE -> SessionFactory.createApplyManageSession()
                ChatType.NOTICE -> SessionFactory.createNoticeSession()
                else -> SessionFactory.createSession(target, type, id)
            }
            sessionsDic[model.id] = model
            db.insert(model)
            model
        }
        if (type == ChatType.STRANGER) accost.setAccost(accostType, target)
        sorter.sessionIndexChanged(session)
        return session
    }

    fun openSession(session: SessionModel) {
        openedSessionId = session.id
        read(session)
    }

    fun closeSession(session: SessionModel) {
        if (openedSessionId == session.id) openedSessionId = null
        read(session)
        db.update(session.id, session.lastInput, session.lastInputType, session.readTime, session.atTime)
    }

    private fun read(session: SessionModel) {
        session.readTime = Date().trueTime
        session.unread = 0
        db.updateSessionReadTime(session.id, session.readTime)
        EventBus.getDefault().post(Event(SESSION_MESSAGE_CHANGED, session.id))
    }

    fun deleteSession(session: SessionModel, completion: (() -> Unit)?) {
        synchronized(locker) { sessionsDic.remove(session.id) }
        db.deleteSession(session.id)
        db.deleteMessages(session.id)
        EventBus.getDefault().post(Event(EVENT_SESSION_DELETED, session))
        sorter.sessionIndexChanged(session)
        completion?.invoke()
    }

    fun cleanSessionHistory(session: SessionModel, completion: (() -> Unit)?) {
        db.deleteMessages(session.id)
        session.lastMessage = null
        session.unread = 0
        EventBus.getDefault().post(Event(EVENT_SESSION_CLEANED, session))
        EventBus.getDefault().post(Event(SESSION_MESSAGE_CHANGED, session.id))
        sorter.sessionIndexChanged(session)
        completion?.invoke()
    }

    /**
     * Removes the messages sent before time from each given interest session.
     */
    fun cleanInterestMessages(sessions: List<SessionModel>, time: Long) {
        sessions.forEach {
            db.deleteMessages(it.id, time)
            it.lastMessage = db.getLastMessage(it.id)
            it.unread = db.getUnreadCount(it)
            EventBus.getDefault().post(Event(EVENT_SESSION_CLEANED, it))
        }
        sorter.prepareInterestSessions()
    }

    fun cleanAnonymousDestroyedMessages() {
        messageManager.deleteDestroyedMessages(allSessions.filter { it.type == ChatType.ANONYMOUS })
    }

    /**
     * Moves a session and its messages to another type, e.g. a stranger chat that became a friend
     * chat, and tells the open screens of the new session.
     */
    fun updateSession(session: SessionModel, type: Int) {
        val oldId = session.id
        val oldFolder = File(session.folderPath)
        synchronized(locker) { sessionsDic.remove(oldId) }
        db.deleteSession(oldId)
        val model = createSession(session.target, type)
        oldFolder.renameTo(File(model.folderPath))
        db.moveMessages(oldId, model)
        model.lastMessage = db.getLastMessage(model.id)
        model.unread = db.getUnreadCount(model)
        EventBus.getDefault().post(Event(EVENT_SESSION_TYPE_CHANGED, model))
        sorter.sessionIndexChanged(model)
    }

    /**
     * Called with the normal messages just added to a session, received or sent; creates the
     * session for a first message.
     */
    fun addSessionMessages(sessionId: String, messages: List<MessageModel>) {
        val newest = messages.maxByOrNull { it.sendTime } ?: return
        val session = getSession(sessionId)
            ?: createSession(SessionModel.getTarget(sessionId, id, newest.sessionType), newest.sessionType,
                if (newest.source == 1) AccostType.TO_ME else AccostType.FROM_ME).also {
                // Made by these messages, so it was read just before them: the received ones count as unread.
                it.readTime = messages.minOf { m -> m.sendTime } - 1
                db.updateSessionReadTime(it.id, it.readTime)
            }
        if (newest.sendTime >= (session.lastMessage?.sendTime ?: 0L)) {
            session.lastMessage = newest
        }
        messages.lastOrNull { it.source == 1 && it.atArray?.contains(id) == true }?.let {
            session.atTime = it.sendTime
        }
        if (openedSessionId == session.id) {
            session.readTime = Date().trueTime
            db.updateSessionReadTime(session.id, session.readTime)
        } else {
            session.unread = db.getUnreadCount(session)
        }
        accost.check(messages.sortedByDescending { it.sendTime }, session)
        sorter.sessionIndexChanged(session)
    }

    fun delSessionMessages(sessionId: String, messages: List<MessageModel>) {
        val session = getSession(sessionId) ?: return
        if (messages.any { it.id == session.lastMessage?.id }) {
            session.lastMessage = db.getLastMessage(sessionId)
        }
        session.unread = db.getUnreadCount(session)
        sorter.sessionIndexChanged(session)
    }

    fun updateSessionMessage(sessionId: String, message: MessageModel) {
        val session = getSession(sessionId) ?: return
        if (session.lastMessage?.id == message.id) {
            session.lastMessage = message
        }
    }

    /**
     * Sets the message as the session's latest, once it was sent.
     */
    fun session(sessionId: String, message: MessageModel) {
        val session = getSession(sessionId) ?: return
        session.lastMessage = message
        sorter.sessionIndexChanged(session)
    }

    /**
     * The ids a message of this session goes to: the peer of a 1:1 chat, or the members of a
     * circle or interest group other than me.
     */
    fun getReceiver(session: SessionModel): List<String> {
        return when (session.type) {
            ChatType.FRIEND, ChatType.STRANGER, ChatType.SECRET -> listOf(session.target)
            ChatType.CIRCLE, ChatType.ANONYMOUS -> circleManager.getCircle(session.target)?.all ?: listOf()
            ChatType.INTEREST -> interestManager.getInterest(session.target)?.allMembers() ?: listOf()
            else -> listOf()
        }.filter { it != id }.distinct()
    }

    /**
     * Greets a newly registered account with a notice.
     */
    fun welcome() {
        val session = createSession("<\$notice\$>", ChatType.NOTICE)
        val message = MessageFactory.createFakeMessage("欢迎加入，快去和同学们聊天吧", session).apply {
            sessionType = session.type
        }
        messageManager.receive(listOf(message))
    }

    companion object {
        const val EVENT_SESSION_DELETED = "event_session_deleted"
        const val EVENT_SESSION_CLEANED = "event_session_cleaned"
        const val EVENT_SESSION_TYPE_CHANGED = "event_session_type_changed"
    }
}
