/*
 * Extension functions on CircleManager create a class circle, apply to join one, and resolve a
 * join request. Each one passes a server call to ApiHelper along with a private callback object.
 * Every callback reposts its work onto DispatchQueue.main. Local changes (circle lists,
 * silentTasker, sessions, messages, refreshCenter) and the caller's completion therefore run on
 * that queue, and completion always runs after the local updates. A returned circle is stored, its
 * CIRCLE chat session is created and a message is posted into it. A failure only forwards the
 * error string.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.database.updateInviteRecord
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.account.silentTasker
import com.velrito.turnover.manager.account.updateAccount
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.manager.silenttask.SilentTaskFactory
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.model.account.StudentInfo
import com.velrito.turnover.network.http.ApiError
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.createClass
import com.velrito.turnover.network.http.applyJoinClass
import com.velrito.turnover.network.http.resolveJoinClass
import com.velrito.turnover.network.http.response.ResolveJoinResultModel

/**
 * Only name, avatar and info reach the server. The same info object is kept by the callback, which
 * writes the new circle's name and id into it when the reply carries a circle.
 */
fun CircleManager.createClass(name: String, info: StudentInfo, avatar: String, members: List<String>? = null, completion: (Boolean, CircleModel?, String?) -> Unit) {
    ApiHelper.INSTANCE.createClass(name, avatar, info, ClassCreatedCallback(info, completion))
}

/**
 * Has the same signature as the caller's completion, so success, circle and error are forwarded
 * unchanged after the local side effects.
 */
private class ClassCreatedCallback(private val info: StudentInfo, private val completion: (Boolean, CircleModel?, String?) -> Unit) : (Boolean, CircleModel?, String?) -> Unit {

    override fun invoke(success: Boolean, circle: CircleModel?, error: String?) {
        DispatchQueue.main.post(object : Runnable {
            override fun run() {
                // Only the presence of a circle decides the local updates, not success. A reply
                // with a circle but success false still fills info, adds the circle and posts the
                // notice.
                if (circle != null) {
                    info.className = circle.name
                    info.classId = circle.id
                    silentTasker.addTask(SilentTaskFactory.createTaskForAccount())
                    circleManager.add(listOf(circle))
                    val session = sessionManager.createSession(circle.id, ChatType.CIRCLE)
                    // The session is created first, so the creation notice, sent as important,
                    // lands in the new circle's chat.
                    messageManager.send("“${circle.name}”创建成功", important = true, session = session)
                }
                completion(success, circle, error)
            }
        })
    }
}

fun CircleManager.applyJoinToClass(id: String, completion: (Boolean, String?) -> Unit) {
    // The apply note is built only when a current account with info exists. Otherwise s is null
    // and applyJoinClass receives null.
    val s = accountManager.currentAccount?.info?.let { "我是${it.innerName}" }
    ApiHelper.INSTANCE.applyJoinClass(id, s, ApplyJoinCallback(this, completion))
}

/**
 * Has three outcomes. SUCCESSFUL joins locally. An error equal to the CIRCLE_NEED_REVIEWED
 * description records a pending request and still reports success. Any other result reports
 * failure with the error.
 */
private class ApplyJoinCallback(private val manager: CircleManager, private val completion: (Boolean, String?) -> Unit) : (ApiResult, CircleModel?, String?) -> Unit {

    override fun invoke(result: ApiResult, circle: CircleModel?, error: String?) {
        DispatchQueue.main.post(object : Runnable {
            override fun run() {
                // A SUCCESSFUL result with no circle still reports completion(true, null), just
                // without any local update.
                if (result == ApiResult.SUCCESSFUL) {
                    if (circle != null) {
                        silentTasker.addTask(SilentTaskFactory.createTaskForAccount())
                        manager.update(listOf(circle))
                        refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
                        val session = sessionManager.createSession(circle.id, ChatType.CIRCLE)
                        messageManager.sendJoinCircle(manager.id, null, false, session)
                    }
                    completion(true, null)
                } else if (error == ApiError.CIRCLE_NEED_REVIEWED.description()) {
                    // If the circle carries a student, the account is updated from it before the
                    // circle goes to requestApply. A null circle skips both steps.
                    circle?.apply {
                        student?.let {
                            accountManager.updateAccount(it)
                        }
                        manager.requestApply(this)
                    }
                    completion(true, null)
                } else {
                    completion(false, error)
                }
            }
        })
    }
}

/**
 * resolve is sent to the server unchanged and also picks the local outcome in the callback. The
 * value 2 adds the circle and its session, and any other value only marks the invite.
 */
fun CircleManager.resolveJoinClass(invite: InviteRecordModel, resolve: Int, completion: (Boolean, String?) -> Unit) {
    ApiHelper.INSTANCE.resolveJoinClass(invite.id, resolve, ResolveJoinClassCallback(this, resolve, invite, completion))
}

private class ResolveJoinClassCallback(private val manager: CircleManager, private val resolve: Int, private val invite: InviteRecordModel, private val completion: (Boolean, String?) -> Unit) : (ApiResult, ResolveJoinResultModel?, String?) -> Unit {

    override fun invoke(result: ApiResult, model: ResolveJoinResultModel?, error: String?) {
        DispatchQueue.main.post(object : Runnable {
            override fun run() {
                if (result == ApiResult.SUCCESSFUL) {
                    val circle = model?.circle
                    // Only resolve 2 with a circle in the reply updates the circle, refreshes the
                    // other party's account and posts their join into the circle session.
                    // isStranger falls back to false when model or extra is missing.
                    if (resolve == 2 && circle != null) {
                        manager.update(listOf(circle))
                        refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
                        refreshCenter.sendRefreshUpdateAccount(invite.anotherOne())
                        val session = sessionManager.createSession(circle.id, ChatType.CIRCLE)
                        val isStranger = model?.extra?.isStranger ?: false
                        messageManager.sendJoinCircle(invite.anotherOne(), null, isStranger, session)
                    }
                    // resolve 2 stores status 2, and 0, 1 or any other value stores 1. The status
                    // is set on the in-memory invite before it is written to manager.db. This
                    // happens even when the reply had no circle.
                    invite.status = if (resolve == 2) 2 else 1
                    manager.db.updateInviteRecord(invite, invite.status)
                    completion(true, null)
                } else {
                    completion(false, error)
                }
            }
        })
    }
}
