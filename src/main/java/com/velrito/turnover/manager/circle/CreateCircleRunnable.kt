/*
 * Uploads the file at media.filePath, then, if a download URL is available, creates a circle named
 * realName with that URL as avatar and manager.id as creator. The creation reply is handled the
 * same way as in CreateCircleCallback: a non-null result copies id and creation time onto the
 * circle, adds and refreshes it, sends a creation message in a new CIRCLE session and reports
 * success. Every outcome reaches completion through the main queue.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.refreshCenter
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.manager.refresh.RefreshAction
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.createCircle
import java.io.File

internal class CreateCircleRunnable(
    private val manager: CircleManager,
    private val media: MediaModel,
    private val realName: String,
    private val completion: (Boolean, CircleModel?, String?) -> Unit
) : Runnable {

    override fun run() {
        var originUrl: String? = null
        var uploadError: String? = null
        // The upload error is kept for the caller. Only a non-null result sets originUrl.
        MediaUploader.INSTANCE.uploadMedia(File(media.filePath), null) { result, error ->
            if (result != null) {
                originUrl = result.downloadUrl
            } else {
                uploadError = error
            }
        }

        // originUrl is a captured var, so it is copied into a local val for the null check to
        // smart-cast; creation happens only if it holds a URL once uploadMedia has returned.
        val url = originUrl
        if (url != null) {
            val circle = CircleModel()
            circle.name = realName
            circle.avatar = url
            circle.creator = manager.id

            // The ApiResult argument is ignored; success is decided by a non-null result.
            ApiHelper.INSTANCE.createCircle(circle) { _, result, error ->
                DispatchQueue.main.post {
                    if (result != null) {
                        circle.id = result.id
                        circle.createdTime = result.createdTime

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
                        // On failure the built circle is dropped and the server error text is
                        // passed on.
                        completion(false, null, error)
                    }
                }
            }
        } else {
            // A missing URL reports failure with the upload error text, also on the main queue.
            DispatchQueue.main.post {
                completion(false, null, uploadError)
            }
        }
    }
}
