/*
 * Keeps a NetMediaModel list in one ObjectBox string column as JSON. A null list is written as a
 * null column and read back as null.
 */
package com.velrito.turnover.database.converter

import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.manager.media.NetMediaModel
import io.objectbox.converter.PropertyConverter

/**
 * 网络媒体数据库ObjectBox的转换器
 */
class NetMediaListConvert : PropertyConverter<ArrayList<NetMediaModel>, String> {
    override fun convertToEntityProperty(databaseValue: String?): ArrayList<NetMediaModel>? {
        // The anonymous TypeToken keeps the NetMediaModel element type despite erasure.
        return if(databaseValue === null) null else databaseValue.fromJson(object : TypeToken<ArrayList<NetMediaModel>>() {})
    }

    override fun convertToDatabaseValue(entityProperty: ArrayList<NetMediaModel>?): String? {
        return entityProperty?.toJson()
    }

}
