/*
 * JSON wrapper for a list of local images, stored in describe2.
 */
package com.velrito.turnover.model.message.media

import com.velrito.turnover.manager.media.MediaModel

data class LocalImageGroupMedia(var medias: MutableList<MediaModel>?)
