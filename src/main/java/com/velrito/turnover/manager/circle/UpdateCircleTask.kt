/*
 * Runs a circle edit. If an icon is given, it uploads the icon's file, and UploadOriginUrlCallback
 * stores the download URL in a shared reference. It then sends the update request with the name,
 * the reference's current value and the circle id, and UpdateCircleRequestCallback applies the
 * reply.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.updateCircle
import java.io.File
import kotlin.jvm.internal.Ref

internal class UpdateCircleTask(val manager: CircleManager, private val icon: MediaModel?, val realName: String?, val circleId: String, val completion: (Boolean, String?) -> Unit): Runnable {
    override fun run() {
        // The same reference goes to both callbacks, so a URL stored by the upload callback is
        // visible when the request callback sets the avatar.
        val originUrl = Ref.ObjectRef<String?>()
        originUrl.element = null
        if (icon != null) {
            MediaUploader.INSTANCE.uploadMedia(File(icon.filePath), null, UploadOriginUrlCallback(originUrl))
        }
        // With no icon, the avatar argument here is null.
        ApiHelper.INSTANCE.updateCircle(realName, originUrl.element, circleId, UpdateCircleRequestCallback(this, originUrl))
    }
}
