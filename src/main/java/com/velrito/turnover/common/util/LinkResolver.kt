package com.velrito.turnover.common.util

import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.resolvingURL

/**
 * Fetches the preview of a link message, one request at a time per message, stores it in the
 * message and reports (success, message id) on the main thread.
 */
class LinkResolver {

    private object Singleton {
        val value = LinkResolver()
    }

    companion object {
        val INSTANCE: LinkResolver = Singleton.value
    }

    private val resolving = HashSet<String>()

    fun resolvingMessage(message: MessageModel, completion: (Boolean, String) -> Unit) {
        val link = message.content ?: return
        synchronized(resolving) { if (!resolving.add(message.id)) return }
        ApiHelper.INSTANCE.resolvingURL(link) { linkModel, _, _ ->
            linkModel?.let { messageManager.update(message, it) }
            synchronized(resolving) { resolving.remove(message.id) }
            DispatchQueue.main.post { completion(linkModel != null, message.id) }
        }
    }
}
