/*
 * Holds a circle record in a form where every field but dbId must be given, and turns it into the
 * mutable CircleModel by copying each field. The members and managers lists and the student object
 * are passed by reference. The model and this entity therefore share them, and a change to one
 * list shows up in the other.
 */
package com.velrito.turnover.model

import com.velrito.turnover.model.account.StudentInfo

data class Circle(
        var dbId: Long = 0,
        var id: String,
        var name: String,
        var student: StudentInfo?,
        var creator: String,
        var avatar: String,
        var members: ArrayList<String>,
        var managers: ArrayList<String>,
        var createdTime: Long,
        var updateTime: Long,
        var joinType: Int,
        var status: Int,
        var type: Int,
        var anonymous: Int
) {

    /**
     * dbId is copied too, so going to CircleModel and back through toEntity keeps the same stored
     * row id.
     */
    fun toModel(): CircleModel {
        val model = CircleModel()
        model.dbId = dbId
        model.id = id
        model.name = name
        model.student = student
        model.creator = creator
        model.avatar = avatar
        model.members = members
        model.managers = managers
        model.createdTime = createdTime
        model.updateTime = updateTime
        model.joinType = joinType
        model.status = status
        model.type = type
        model.anonymous = anonymous
        return model
    }
}
