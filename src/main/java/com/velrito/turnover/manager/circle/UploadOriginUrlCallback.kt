/*
 * Stores an upload's download URL in a reference shared with the circle-edit flow. A null result
 * leaves the stored value unchanged.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.network.http.response.UploadResultModel
import kotlin.jvm.internal.Ref

internal class UploadOriginUrlCallback(private val originUrl: Ref.ObjectRef<String?>): (UploadResultModel?, String?) -> Unit {
    override fun invoke(result: UploadResultModel?, error: String?) {
        if (result != null) {
            originUrl.element = result.downloadUrl
        }

    }
}
