/*
 * Keeps a MediaModel list in one ObjectBox string column as JSON, alongside the single-item
 * MediaConvert, and null maps to null in both directions.
 */
package com.velrito.turnover.database.converter

import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.manager.media.MediaModel
import io.objectbox.converter.PropertyConverter

/**
 * 媒体数据库ObjectBox的转换器
 */
class MediaListConvert : PropertyConverter<ArrayList<MediaModel>, String> {
    override fun convertToEntityProperty(databaseValue: String?): ArrayList<MediaModel>? {
        // The TypeToken carries the MediaModel element type through generic erasure.
        return if(databaseValue === null) null else databaseValue.fromJson(object : TypeToken<ArrayList<MediaModel>>() {})
    }

    override fun convertToDatabaseValue(entityProperty: ArrayList<MediaModel>?): String? {
        return entityProperty?.toJson()
    }

}
