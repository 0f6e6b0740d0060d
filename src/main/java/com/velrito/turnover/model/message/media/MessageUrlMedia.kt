/*
 * Maps a link message onto a preview. The title and summary live in describe1 and describe2, which
 * fill writes and which the constructor and update read back. The link itself is the message
 * content, and the icon is the message url.
 */
package com.velrito.turnover.model.message.media

import com.velrito.turnover.manager.chat.LinkModel
import com.velrito.turnover.model.message.MessageModel
import java.net.URI

class MessageUrlMedia {
    companion object {
        fun fill(message: MessageModel, urlModel: LinkModel) {
            message.describe1 = urlModel.title
            message.describe2 = urlModel.content
        }
    }

    var title: String? = null
    var url: String? = null
    var content: String? = null
    var iconUrl: String? = null

    constructor(message: MessageModel) {
        this.title = message.describe1
        this.content = message.describe2
        this.url = message.content
        // A null message url leaves the existing icon untouched.
        if (message.url != null) {
            this.iconUrl = message.url
        }
    }

    val domain: String? get() {
        var domain = this.url
        domain?.let {
            val base = URI(it)
            val scheme = base.scheme
            val host = base.host
            domain = "$scheme://$host"
        }
        return domain
    }

    fun update(message: MessageModel) {
        this.title = message.describe1
        this.content = message.describe2
        this.url = message.content
        // Because a null message url skips this assignment, update keeps any previously set icon.
        if (message.url != null) {
            this.iconUrl = message.url
        }
    }
}
