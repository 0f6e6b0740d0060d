/*
 * Keeps a CommentModel list in one ObjectBox string column as JSON, and null maps to null in both
 * directions.
 */
package com.velrito.turnover.database.converter

import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.model.moment.CommentModel
import io.objectbox.converter.PropertyConverter

/**
 * 评论信息数据库ObjectBox的转换器
 */
class CommentListConvert : PropertyConverter<ArrayList<CommentModel>, String> {
    override fun convertToEntityProperty(databaseValue: String?): ArrayList<CommentModel>? {
        // The anonymous TypeToken carries the full list type, so the CommentModel element type
        // survives generic erasure when parsing.
        return if(databaseValue === null) null else databaseValue.fromJson(object : TypeToken<ArrayList<CommentModel>>() {})
    }

    override fun convertToDatabaseValue(entityProperty: ArrayList<CommentModel>?): String? {
        return entityProperty?.toJson()
    }

}
