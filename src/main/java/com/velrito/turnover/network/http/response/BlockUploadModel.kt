/*
 * Records the server's reply for one uploaded block.
 */
package com.velrito.turnover.network.http.response

import com.velrito.turnover.model.UploadModel

/**
 * 分块上传后，返回的每一块的数据模型
 */
class BlockUploadModel {
    var idx: Int = 0
    var blockName: String = ""

    fun isSuccess(task: UploadModel): Boolean {
        // With blockCount 3, only idx 0 to 2 pass, and an empty blockName always fails.
        return idx in 0..(task.blockCount - 1) && blockName.isNotEmpty()
    }
}
