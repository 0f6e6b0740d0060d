/*
 * Reads an audio message's fields into typed values: extension from describe6, duration from
 * describe1, size from describe3, text from content, plus remote URL and local originPath.
 */
package com.velrito.turnover.model.message.media

import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.originPath

class MessageAudioMedia {
    var ext: String
    var duration: Int
    var fileSize: Long
    var text: String?
    var audioURL: String?
    var audioPath: String?

    constructor(message: MessageModel) {
        this.ext = message.describe6 ?: ""
        // Parsed as a float and then truncated, so "12.7" gives 12. A missing or unparsable value
        // gives 0.
        this.duration = message.describe1?.toFloatOrNull()?.toInt() ?: 0
        this.fileSize = message.describe3?.toLongOrNull() ?: 0
        this.text = message.content
        this.audioURL = message.url
        this.audioPath = message.originPath
    }
}
