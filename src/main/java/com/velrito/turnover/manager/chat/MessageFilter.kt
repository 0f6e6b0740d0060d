/*
 * Checks outgoing text, media and files, returning a MessageError or null when the content passes.
 */
package com.velrito.turnover.manager.chat

import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.model.SessionModel
import java.io.File

class MessageFilter {

    private val wordFilter by lazy { WordFilter() }

    fun check(text: String, session: SessionModel): MessageError? {
        // Whitespace-only text is EMPTY. Length is measured on the untrimmed text.
        if (text.trim().isNotEmpty()) {
            // 限制文本大小
            if (session.type == ChatType.STRANGER && text.length > 50) {
                // Strangers get 50 characters, other sessions 4000; e.g. 60 characters is LONG
                // only for a stranger.
                return MessageError.LONG
            } else if (text.length > 4000) {
                return MessageError.LONG
            } else if (wordFilter.hasWord(text)) {
                return MessageError.BANNED
            }
        } else {
            return MessageError.EMPTY
        }
        return null
    }

    fun check(media: MediaModel): MessageError? {
        // The test is strictly greater than, so exactly 50000000 passes. Files use the same limit.
        if (media.fileSize > 50000000) {
            return MessageError.LARGE
        }
        return null
    }

    fun check(file: File): MessageError? {
        if (file.length() > 50000000) {
            return MessageError.LARGE
        }
        return null
    }
}
