/*
 * Stores a single LinkModel in ObjectBox as a JSON string, written by toJson and parsed back by
 * class through fromJson. A null property and a null column map onto each other.
 */
package com.velrito.turnover.database.converter

import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.manager.chat.LinkModel
import io.objectbox.converter.PropertyConverter

/**
 * 链接数据库ObjectBox的转换器
 */
class LinkConvert : PropertyConverter<LinkModel, String> {
    override fun convertToEntityProperty(databaseValue: String?): LinkModel? {
        return if (databaseValue === null) {
            null
        } else {
            databaseValue.fromJson(LinkModel::class.java)
        }
    }

    override fun convertToDatabaseValue(entityProperty: LinkModel?): String? {
        return entityProperty?.toJson()
    }

}
