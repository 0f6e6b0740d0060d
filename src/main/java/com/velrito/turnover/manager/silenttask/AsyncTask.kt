/*
 * Holds a silent task as a flat record with a database id and an Int type, and converts it back
 * into a SilentTask.
 */
package com.velrito.turnover.manager.silenttask

import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel

import java.util.ArrayList

data class AsyncTask(
    var dbId: Long = 0L,
    var id: String,
    var text: String?, // 文字内容
    var type: Int,
    var originId: String?,
    var uploading: ArrayList<MediaModel>?, // 未上传的媒体
    var uploaded: ArrayList<NetMediaModel>?, // 已上传的媒体
    var desc1: String?, // 预留字段
    var desc2: String?,
) {
    /**
     * Copies each field one by one. The media lists are passed as references, so the record and
     * the model share the same ArrayList objects.
     */
    fun toModel(): SilentTask = SilentTask().also {
        it.dbId = dbId
        it.id = id
        it.text = text
        it.type = type
        it.originId = originId
        it.uploading = uploading
        it.uploaded = uploaded
        it.desc1 = desc1
        it.desc2 = desc2
    }
}
