/*
 * Names SessionModel as MessageSession and builds one through the session manager, so the session
 * chosen depends only on kind and target.
 */
package com.velrito.turnover.ui.interest

import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.model.SessionModel

typealias MessageSession = SessionModel

/**
 * 树洞（"interest"）会话，其余种类按单聊处理
 */
fun MessageSession(kind: String, target: String): MessageSession =
    sessionManager.createSession(target, if (kind == "interest") ChatType.INTEREST else ChatType.FRIEND)
