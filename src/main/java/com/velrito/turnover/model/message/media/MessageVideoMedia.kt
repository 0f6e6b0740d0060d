/*
 * Reads a video message's extension, dimensions, size, cover source and video source. Each source
 * resolves to a local path when that file exists and to the remote URL otherwise. cellUri serves
 * the cover image and playUri the video, while getHaveFile reports only whether the full video is
 * on disk.
 */
package com.velrito.turnover.model.message.media

import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.coverPath
import com.velrito.turnover.model.message.originPath

class MessageVideoMedia {
    var ext: String
    var width: Int
    var height: Int
    var fileSize: Long
    var coverURL: String?
    var originURL: String?
    val coverPath: String
    val originPath: String

    constructor(message: MessageModel) {
        this.ext = message.describe6 ?: ""
        // Missing or unparsable width and height default to 1.
        this.width = message.describe1?.toIntOrNull() ?: 1
        this.height = message.describe2?.toIntOrNull() ?: 1
        this.fileSize = message.describe3?.toLongOrNull() ?: 0
        // The remote cover URL comes from describe4, separate from the video URL held in url.
        this.coverURL = message.describe4
        this.originURL = message.url
        this.coverPath = message.coverPath
        this.originPath = message.originPath
    }


    val cellUri: String? get() {
        return if (coverPath.hasFile()) {
            coverPath
        } else {
            coverURL
        }
    }

    val playUri: String? get() {
        return if (originPath.hasFile()) {
            originPath
        } else {
            originURL
        }
    }

    fun getHaveFile(): Boolean {
        return originPath.hasFile()
    }
}
