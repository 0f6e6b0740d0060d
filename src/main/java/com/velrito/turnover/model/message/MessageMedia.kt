/*
 * Wraps one MessageModel and gives a typed media view for each kind of content. Each view is built
 * only when first read and then cached for the life of this wrapper. Every view gets the same
 * message, so reading one kind never builds the others.
 */
package com.velrito.turnover.model.message

import com.velrito.turnover.model.message.media.MessageAudioMedia
import com.velrito.turnover.model.message.media.MessageCombineMedia
import com.velrito.turnover.model.message.media.MessageFileMedia
import com.velrito.turnover.model.message.media.MessageImageGroupMedia
import com.velrito.turnover.model.message.media.MessageImageMedia
import com.velrito.turnover.model.message.media.MessageLocationMedia
import com.velrito.turnover.model.message.media.MessageUrlMedia
import com.velrito.turnover.model.message.media.MessageVideoMedia

class MessageMedia(message: MessageModel) {
    /**
     * The default lazy mode is synchronized, so concurrent first reads build each view only once.
     */
    val image by lazy {
        MessageImageMedia(message)
    }

    val video by lazy {
        MessageVideoMedia(message)
    }

    val audio by lazy {
        MessageAudioMedia(message)
    }

    val location by lazy {
        MessageLocationMedia(message)
    }

    val imageGroup by lazy {
        MessageImageGroupMedia(message)
    }

    val url by lazy {
        MessageUrlMedia(message)
    }

    val file by lazy {
        MessageFileMedia(message)
    }

    val combine by lazy {
        MessageCombineMedia(message)
    }
}
