/*
 * Builds SessionModel objects for ordinary, secret, apply-manage and notice chats. Ordinary and
 * secret builders also create the session's storage folder through createSessionFolder.
 * Apply-manage and notice builders skip the folder and use a fixed marker string as both id and
 * target.
 */
package com.velrito.turnover.manager.chat

import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.folderPath
import java.io.File
import java.util.Date

object SessionFactory {

    /**
     * 创建新会话
     */
    fun createSession(target:String, type:Int, id:String): SessionModel {
        val model = SessionModel()
        model.id = SessionModel.getSessionId(target,id,type)
        model.target = target
        model.type = type
        model.readTime = Date().trueTime
        // This runs after the fields are set, so folderPath sees the finished model.
        createSessionFolder(model)
        return model
    }

    /**
     * 创建新的私密会话
     */
    fun createSecretSession(id:String):SessionModel{
        val model = SessionModel()
        // The caller's id is used as given, and target is left unset here.
        model.id = id
        model.type = 5
        model.readTime = 2000
        createSessionFolder(model)
        return model
    }

    /**
     * 创建申请管理员消息会话
     */
    fun createApplyManageSession():SessionModel{
        val model = SessionModel()
        model.type = 6
        // The name falls back to an empty string when ChatType has no name for this type.
        model.name = ChatType.name(model.type)?:""
        model.id = "<\$applyManage\$>"
        model.target = model.id
        model.readTime = Date().trueTime
        return model
    }

    /**
     * 创建通知会话
     */
    fun createNoticeSession():SessionModel{
        val model = SessionModel()
        model.type = 7
        model.name = ChatType.name(model.type)?:""
        model.id = "<\$notice\$>"
        model.target = model.id
        model.readTime = Date().trueTime
        return model
    }


    /**
     * 创建会话的存储文件夹
     */
    fun createSessionFolder(session:SessionModel){
        val dir = File(session.folderPath)
        // Only a missing directory is created, parents included, so repeated calls do nothing
        // more.
        if (!dir.exists()){
            dir.mkdirs()
        }
    }

}
