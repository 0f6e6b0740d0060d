/*
 * Stores one MediaModel in ObjectBox as a JSON string, parsed back by class on read, and null
 * passes through both ways. Lists of MediaModel use the separate MediaListConvert, which parses
 * with a TypeToken.
 */
package com.velrito.turnover.database.converter

import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.manager.media.MediaModel
import io.objectbox.converter.PropertyConverter

/**
 * 媒体数据库ObjectBox的转换器
 */
class MediaConvert : PropertyConverter<MediaModel, String> {
    override fun convertToEntityProperty(databaseValue: String?): MediaModel? {
        return if (databaseValue === null) {
            null
        } else {
            databaseValue.fromJson(MediaModel::class.java)
        }
    }

    override fun convertToDatabaseValue(entityProperty: MediaModel?): String? {
        return entityProperty?.toJson()
    }

}
