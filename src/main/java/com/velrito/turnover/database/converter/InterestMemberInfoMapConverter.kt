/*
 * Keeps a string-keyed InterestMemberInfo map in one ObjectBox string column as JSON, and never
 * yields null on read.
 */
package com.velrito.turnover.database.converter

import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.model.interest.InterestMemberInfo
import io.objectbox.converter.PropertyConverter

/**
 * 兴趣成员信息数据库ObjectBox的转换器
 */
class InterestMemberInfoMapConverter : PropertyConverter<HashMap<String, InterestMemberInfo>, String> {
    override fun convertToEntityProperty(databaseValue: String?):  HashMap<String, InterestMemberInfo> {
        return if (databaseValue === null) {
            hashMapOf()
        } else {
            // A null parse result also falls back to an empty map. So a null map, written as a
            // null column, reads back as an empty map.
            databaseValue.fromJson(object : TypeToken<HashMap<String, InterestMemberInfo>>() {}) ?: hashMapOf()
        }
    }

    override fun convertToDatabaseValue(entityProperty: HashMap<String, InterestMemberInfo>?): String? {
        return entityProperty?.toJson()
    }

}
