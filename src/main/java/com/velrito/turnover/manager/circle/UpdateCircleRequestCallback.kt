/*
 * Finishes a circle edit started by UpdateCircleTask. On success it looks up the circle,
 * broadcasts an update, applies the task's name and any upload URL held in the shared reference,
 * then saves the circle. The completion always runs on the main queue.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.network.http.ApiResult
import kotlin.jvm.internal.Ref

internal class UpdateCircleRequestCallback(private val task: UpdateCircleTask, private val originUrl: Ref.ObjectRef<String?>): (ApiResult, String?) -> Unit {
    override fun invoke(result: ApiResult, error: String?) {
        val success = result == ApiResult.SUCCESSFUL
        if (success) {
            // A circle the manager no longer holds skips the local update, but success is still
            // reported.
            task.manager.getCircle(task.circleId)?.also {
                refreshCenter.sendRefresh(it, RefreshAction.UPDATE)
                task.realName?.also { name -> it.name = name}
                // A null element means no upload URL was stored, so the avatar keeps its old
                // value.
                originUrl.element?.also { url -> it.avatar = url }
                task.manager.update(listOf(it))
            }
        }
        DispatchQueue.main.post(Runnable { task.completion.invoke(success, error) })
    }
}
