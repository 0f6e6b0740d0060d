/*
 * Holds one chat session's stored settings plus display state, and converts between a chat target
 * and the session id. Assigning lastMessage or unread calls statusChanged, and toEntity maps the
 * model to a Session for storage.
 */
package com.velrito.turnover.model

import com.velrito.turnover.model.message.MessageModel
import kotlin.properties.Delegates

class SessionModel {
    //会话id：包括消息目标，消息类型
    var id: String = ""

    //会话目标：群聊/单聊
    var target: String = ""

    //会话类型
    /**
     * 0:单聊
     * 1:群聊
     * 2:公众号
     * 3.已创建但未发言的单聊
     * 4.系统提示
     */
    var type: Int = 0

    //已读时间
    var readTime: Long = 0

    //输入的文字内容
    var lastInput: String = ""

    //输入的文字内容类型
    var lastInputType: Int = 0

    //会话销毁时间
    /**
     * 0:单聊-永不销毁
     * 1-4:单聊时间
     * -1：群聊 群共享
     * -2：仅自己销毁
     */
    var destroy: Int = 0

    //是否匿名
    var anonymous: Boolean = false

    //是否紧急
    var urgent: Boolean = false

    //会话置顶时间
    /**
     * 0:未置顶
     */
    var atTime: Long = 0

    /**
     * Delegates.observable calls statusChanged on every assignment, even when the value is
     * unchanged; nothing runs while statusChanged is null.
     */
    var lastMessage: MessageModel? by Delegates.observable(null) { _, _, _ ->
        statusChanged?.invoke()
    }

    var unread: Int by Delegates.observable(0) { _, _, _ ->
        statusChanged?.invoke()
    }

    var statusChanged: (() -> Unit)? = null

    //数据库id
    @Transient
    var dbId: Long = 0

    //以下为显示相关字段，不存db
    //会话名称
    var name: String = ""

    fun toEntity(): Session {
        // Arguments follow Session's constructor order; lastMessage, unread, statusChanged and
        // name are not carried over.
        return Session(dbId, id, target, type, readTime, lastInput, lastInputType, destroy, anonymous, urgent, atTime)
    }

    companion object {
        fun getTarget(sessionId: String, me:String, type: Int): String {
            // Strips me and the type suffix, so getTarget("bob$alice$0", "alice", 0) returns
            // "bob".
            return sessionId.replace("$$me", "").replace("$me$", "").replace("$$type", "")
        }

        fun getSessionId(target: String, me:String, type: Int): String {
            var sessionId = target
            if (type == 0 || type == 3) {
                // Putting the larger name first gives both parties the same id, so target "bob",
                // me "alice" and type 0 yield "bob$alice$0".
                sessionId = if (target > me) {
                    "$target$$me"
                } else {
                    "$me$$target"
                }
            }
            return "$sessionId$$type"
        }
    }
}
