/*
 * Extracts a location message's map image size, coordinates and image sources. cellUri prefers the
 * local image file when it exists and falls back to the remote URL otherwise.
 */
package com.velrito.turnover.model.message.media

import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.originPath

class MessageLocationMedia {
    var width: Int
    var height: Int
    var longitude: Double
    var latitude: Double
    var originURL: String?
    var originPath: String?

    constructor(message: MessageModel) {
        this.width = message.describe1?.toIntOrNull() ?: 0
        this.height = message.describe2?.toIntOrNull() ?: 0
        // Missing or unparsable coordinates fall back to fixed constants. Latitude is read from
        // describe5, not describe4.
        this.longitude = message.describe3?.toDoubleOrNull() ?: 106.488914
        this.latitude = message.describe5?.toDoubleOrNull() ?: 29.623154
        this.originURL = message.url
        this.originPath =  message.originPath
    }

    val cellUri: String? get() {
        if (this.originPath != null && this.originPath!!.hasFile()) {
            return this.originPath!!
        }
        return this.originURL
    }
}
