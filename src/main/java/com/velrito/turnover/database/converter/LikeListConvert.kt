/*
 * Keeps a LikeModel list in one ObjectBox string column as JSON. A null list is written as a null
 * column and read back as null.
 */
package com.velrito.turnover.database.converter

import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.model.moment.LikeModel
import io.objectbox.converter.PropertyConverter

/**
 * 点赞数据库ObjectBox的转换器
 */
class LikeListConvert : PropertyConverter<ArrayList<LikeModel>, String> {
    override fun convertToEntityProperty(databaseValue: String?): ArrayList<LikeModel>? {
        // The TypeToken carries the LikeModel element type through generic erasure.
        return if(databaseValue === null) null else databaseValue.fromJson(object : TypeToken<ArrayList<LikeModel>>() {})
    }

    override fun convertToDatabaseValue(entityProperty: ArrayList<LikeModel>?): String? {
        return entityProperty?.toJson()
    }

}
