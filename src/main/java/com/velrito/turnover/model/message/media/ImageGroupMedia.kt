/*
 * JSON wrapper for a list of network images, stored in describe1.
 */
package com.velrito.turnover.model.message.media

import com.velrito.turnover.manager.media.NetMediaModel

data class ImageGroupMedia(var medias: MutableList<NetMediaModel>?)
