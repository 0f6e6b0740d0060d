/*
 * Mutable circle model with default values, mapped for Gson: id is read from "_id" and student
 * from "about". The nested objects hold the int codes that joinType, status, type and anonymous
 * take. toEntity turns it back into a Circle.
 */
package com.velrito.turnover.model

import com.google.gson.annotations.SerializedName
import com.velrito.turnover.model.account.StudentInfo

class CircleModel {
    object Type {
        const val NORMAL = 0
        const val WAIT = 1
        const val REJECT = 2
        const val PASS = 3
    }

    object JoinType {
        const val VERIFY = 0
        const val FREE = 1
    }

    object AnonymousType {
        const val ALLOW = 0
        const val DISALLOW = 1
    }

    object Status {
        const val DISABLE = -1
        const val ENABLE = 1
    }

    /**
     * Gson skips transient fields, so dbId stays 0 after parsing unless it is set later.
     */
    @Transient
    var dbId: Long = 0
    @SerializedName("_id")
    var id: String = ""
    var name: String = ""
    @SerializedName("about")
    var student: StudentInfo? = null
    var creator: String = ""
    var avatar: String = ""
    var members: ArrayList<String> = arrayListOf()
    var managers: ArrayList<String> = arrayListOf()
    var createdTime: Long = 0
    var updateTime: Long = 0
    /**
     * A model built with no arguments is enabled, NORMAL, ALLOW, and has joinType 0, which equals
     * JoinType.VERIFY.
     */
    var joinType: Int = 0
    var status: Int = Status.ENABLE
    var type: Int = Type.NORMAL
    var anonymous: Int = AnonymousType.ALLOW

    /**
     * Arguments are matched to Circle by position, so a new field must go in at the same place in
     * both classes.
     */
    fun toEntity(): Circle {
        return Circle(dbId, id, name, student, creator, avatar, members, managers, createdTime, updateTime, joinType, status, type, anonymous)
    }
}
