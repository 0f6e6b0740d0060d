/*
 * Finishes circle creation once the server replies, on the main queue. Success is judged only by a
 * non-null createResult; the ApiResult argument is not read. On success the server's id and
 * creation time are copied onto the local circle, which is then added through the manager,
 * refreshed, and announced with a creation message built from realName in a new CIRCLE session
 * before completion gets the circle.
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
import com.velrito.turnover.network.http.response.CreateResultModel

internal class CreateCircleCallback(
    private val manager: CircleManager,
    private val circle: CircleModel,
    private val realName: String,
    private val completion: (Boolean, CircleModel?, String?) -> Unit
) : (ApiResult, CreateResultModel?, String?) -> Unit {

    override fun invoke(
        result: ApiResult,
        createResult: CreateResultModel?,
        error: String?
    ) {
        DispatchQueue.main.post {
            if (createResult != null) {
                // createSession below reads circle.id, so the server id has to be copied first.
                circle.id = createResult.id
                circle.createdTime = createResult.createdTime

                manager.add(listOf(circle))
                refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)

                val session = sessionManager.createSession(circle.id, ChatType.CIRCLE)
                messageManager.send(
                    "“$realName”创建成功",
                    null,
                    true,
                    0,
                    false,
                    session
                )
                completion(true, circle, error)
            } else {
                // On failure no circle is passed on, only the error text.
                completion(false, null, error)
            }
        }
    }
}
