/*
 * Decodes an image-group message's network images from describe1 JSON and its local images from
 * describe2 JSON, each falling back to an empty list. The fill methods work the other way: they
 * replace the in-memory list and write the JSON back into the same message field, which keeps the
 * instance and the message in step.
 */
package com.velrito.turnover.model.message.media

import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.model.message.MessageModel

class MessageImageGroupMedia {
    var images: MutableList<NetMediaModel>
    var localImages: MutableList<MediaModel>? = null

    constructor(message: MessageModel) {
        this.images = message.describe1?.
            let { it.fromJson<ImageGroupMedia>(ImageGroupMedia::class.java) }?.medias
                ?: mutableListOf<NetMediaModel>()

        this.localImages = message.describe2?.
            let { it.fromJson<LocalImageGroupMedia>(LocalImageGroupMedia::class.java) }?.medias
                ?: mutableListOf<MediaModel>()
    }

    /**
     * Network images take priority. With 0 network and 3 local images the count is 3, and a null
     * local list gives 1.
     */
    val count: Int get() {
        if (this.images.isNotEmpty()) {
            return this.images.size
        }
        return this.localImages?.size ?: 1
    }

    // Stores the medias only when at least one of them has an image set
    fun fillMedias(medias: MutableList<NetMediaModel>, message: MessageModel) {
        var hasImage = false
        for (media in medias) {
            if ((media.image?.length ?: 0) > 0) {
                hasImage = true
                break
            }
        }

        if (!hasImage) {
            return
        }

        this.images = medias
        message.describe1 = ImageGroupMedia(medias).toJson()
        // The url is set to this fixed value only when network images were actually stored.
        message.url = "1"
    }

    fun fillLocalMedias(localMedias: MutableList<MediaModel>, message: MessageModel) {
        this.localImages = localMedias
        message.describe2 = LocalImageGroupMedia(localMedias).toJson()
    }
}
