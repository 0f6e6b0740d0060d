/*
 * Stores a StudentInfo property in ObjectBox as a JSON string. Writes use toJson, reads use
 * fromJson with StudentInfo's class, and null stays null in both directions.
 */
package com.velrito.turnover.database.converter

import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.model.account.StudentInfo
import io.objectbox.converter.PropertyConverter

/**
 * 学生信息数据库ObjectBox的转换器
 */
class StudentInfoConverter : PropertyConverter<StudentInfo, String> {
    override fun convertToEntityProperty(databaseValue: String?): StudentInfo? {
        return if(databaseValue === null) null else databaseValue.fromJson(StudentInfo::class.java)
    }

    override fun convertToDatabaseValue(entityProperty: StudentInfo?): String? {
        return entityProperty?.toJson()
    }

}
