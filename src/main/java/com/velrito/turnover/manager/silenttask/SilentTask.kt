/*
 * Holds the in-memory form of a queued background task, and toEntity flattens it into an AsyncTask
 * record for storage.
 */
package com.velrito.turnover.manager.silenttask

import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel

import java.util.ArrayList

class SilentTask {
    var id: String = ""
    var type = SilentTaskType.INVALID
    var originId: String? = null // 例如修改圈子id时，保存为request
    var text: String? = null // 文字
    var uploading: ArrayList<MediaModel>? = null // 待上传的媒体
    var uploaded: ArrayList<NetMediaModel>? = null // 已上传的媒体
    var desc1: String? = null // 预留字段
    var desc2: String? = null // 预留字段
    /**
     * The field is marked transient, so serializers that honour it, such as Gson by default, leave
     * dbId out.
     */
    @Transient
    var dbId = 0L

    /**
     * This is the reverse of AsyncTask.toModel, and the argument order follows the AsyncTask
     * constructor.
     */
    fun toEntity(): AsyncTask = AsyncTask(
        dbId, id, text, type, originId, uploading, uploaded, desc1, desc2
    )
}
