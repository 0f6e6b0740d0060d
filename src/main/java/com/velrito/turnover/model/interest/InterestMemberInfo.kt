/*
 * Stores one member's group name and avatar, stamped with updateTime as a millisecond string.
 */
package com.velrito.turnover.model.interest

import com.velrito.turnover.common.extension.isToday
import java.util.Date

class InterestMemberInfo {
    var name: String = ""    //部落在该成员眼里的名称
    var avatar: String = ""    //成员在部落里头的头像
    var updateTime: String = ""   //头像或名字的修改时间

    fun updateDate(): Date {
        return Date(updateTime.toLong())
    }

    /**
     * Checks toLongOrNull first, so an empty or non-numeric updateTime returns false instead of
     * letting updateDate throw.
     */
    fun iCanSay(): Boolean {
        return updateTime.toLongOrNull() != null && updateDate().isToday()
    }
}
