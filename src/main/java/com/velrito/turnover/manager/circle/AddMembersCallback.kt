/*
 * Handles the server reply to adding members to a circle. On ApiResult.SUCCESSFUL it appends each
 * new id to circle.members, saves the circle through the manager, sends an UPDATE refresh, opens a
 * CIRCLE session for the circle and sends one join message per new member. The completion always
 * runs afterwards on the main queue with the success flag and error.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiResult

internal class AddMembersCallback(
    private val manager: CircleManager,
    private val newMembers: ArrayList<String>,
    private val circle: CircleModel,
    private val completion: (Boolean, String?) -> Unit
) : (ApiResult, String?) -> Unit {

    override fun invoke(result: ApiResult, error: String?) {
        val successful = result == ApiResult.SUCCESSFUL

        if (successful) {
            for (new in newMembers) {
                circle.members.add(new)
            }

            manager.update(listOf(circle))
            refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)

            // One session is created and shared by all the join messages below.
            val session = sessionManager.createSession(circle.id, ChatType.CIRCLE)
            for (new in newMembers) {
                messageManager.sendJoinCircle(new, manager.id, false, session)
            }
        }

        DispatchQueue.main.post {
            completion(successful, error)
        }
    }
}
