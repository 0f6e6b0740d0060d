/*
 * Plain data form of an interest group; InterestModel.toEntity builds it and toModel turns it back
 * into an InterestModel.
 */
package com.velrito.turnover.model.interest

data class Interest(
    var dbId: Long = 0,
    var id: String,
    var name: String,
    var remark: String?,
    var creator: String,
    var avatar: String,
    var members: ArrayList<String>,
    var membersInfo: HashMap<String, InterestMemberInfo>,
    var createdTime: Long,    //创建时间
    var updateTime: Long, //更新时间
    var status: Int,
    var type: Int
) {
    /**
     * References are assigned directly, so the new model shares the members list and membersInfo
     * map, while its banned and blocked maps stay empty.
     */
    fun toModel(): InterestModel {
        val model = InterestModel()
        model.dbId = dbId
        model.id = id
        model.name = name
        model.remark = remark
        model.creator = creator
        model.avatar = avatar
        model.members = members
        model.membersInfo = membersInfo
        model.createdTime = createdTime
        model.updateTime = updateTime
        model.status = status
        model.type = type
        return model
    }
}
