/*
 * Turns an image message into typed dimensions, size and sources, then chooses which source to
 * show. The remote thumbnail URL is the original URL with "_2x" appended, and the local origin and
 * cover paths come from MessageModel extensions. Both getters prefer a local file on disk over a
 * URL.
 */
package com.velrito.turnover.model.message.media

import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.coverPath
import com.velrito.turnover.model.message.originPath

class MessageImageMedia {
    var ext: String
    var width: Int
    var height: Int
    var fileSize: Long
    var originURL: String?
    var thumbnailURL: String?
    val originPath: String
    val thumbnailPath: String

    constructor(message: MessageModel) {
        this.ext = message.describe6 ?: ""
        // Missing or unparsable width and height default to 1 rather than 0.
        this.width = message.describe1?.toIntOrNull() ?: 1
        this.height = message.describe2?.toIntOrNull() ?: 1
        this.fileSize = message.describe3?.toLongOrNull() ?: 0
        this.originURL = message.url
        this.thumbnailURL = message.url?.let { it + "_2x" }
        this.originPath = message.originPath
        this.thumbnailPath = message.coverPath
    }

    val cellUri: String? get() {
        if (originPath.hasFile()) {
            return originPath
        } else if (thumbnailPath.hasFile()) {
            return thumbnailPath
        } else if (ext.equals("gif", ignoreCase = true)) {
            return originURL
        }
        return thumbnailURL
    }

    val originUri: String? get() {
        return if (originPath.hasFile()) { originPath } else { originURL }
    }
}
