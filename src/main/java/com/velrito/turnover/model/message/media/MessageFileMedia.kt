/*
 * Exposes a file message's name, extension and byte size, and formats that size for display.
 */
package com.velrito.turnover.model.message.media

import com.velrito.turnover.model.message.MessageModel

class MessageFileMedia {
    var title: String?
    var ext: String?
    var fileSize: Long

    constructor(message: MessageModel) {
        this.title = message.content
        this.ext = message.describe6
        this.fileSize = message.describe3?.toLongOrNull() ?: 0
    }

    val size: String get() {
        // Switches to megabytes from 1048576 bytes, so 1572864 gives "1.5MB", while 500000
        // truncates to "488KB".
        if (fileSize / 1024 >= 1024) {
            return "${String.format("%.1f", fileSize / 1048576f)}MB"
        }
        return "${fileSize / 1024}KB"
    }
}
