/*
 * Keeps a string list in ObjectBox as comma-joined text rather than JSON.
 */
package com.velrito.turnover.database.converter

import io.objectbox.converter.PropertyConverter

/**
 * Description: String to List<String> 转换器
 */
class StringListConvert : PropertyConverter<ArrayList<String>, String> {
    override fun convertToEntityProperty(databaseValue: String?): ArrayList<String> {
        return if (databaseValue === null || databaseValue.isEmpty()) {
            arrayListOf()
        } else {
            databaseValue.split(",").toCollection(arrayListOf())
        }
    }

    override fun convertToDatabaseValue(entityProperty: ArrayList<String>?): String? {
        // Null and empty lists both become an empty string, which reads back as an empty list. An
        // item "a,b" would read back as the two items "a" and "b".
        return if (entityProperty.isNullOrEmpty()) {
            ""
        } else {
            entityProperty.joinToString(",")
        }
    }

}
