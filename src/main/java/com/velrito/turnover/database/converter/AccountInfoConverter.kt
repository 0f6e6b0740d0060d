/*
 * Stores an AccountInfo property in ObjectBox as a JSON string. Writes use the project's toJson
 * extension, reads use fromJson with AccountInfo's class, and null stays null in both directions.
 */
package com.velrito.turnover.database.converter

import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.model.account.AccountInfo
import io.objectbox.converter.PropertyConverter

/**
 * 个人信息数据库ObjectBox的转换器
 */
class AccountInfoConverter : PropertyConverter<AccountInfo, String> {
    override fun convertToEntityProperty(databaseValue: String?): AccountInfo? {
        return if(databaseValue === null) null else databaseValue.fromJson(AccountInfo::class.java)
    }

    override fun convertToDatabaseValue(entityProperty: AccountInfo?): String? {
        return entityProperty?.toJson()
    }

}
