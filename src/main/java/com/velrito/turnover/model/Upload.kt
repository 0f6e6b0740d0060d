/*
 * Upload holds the stored state of a file upload, including its block count, block size and
 * finished blocks, and toModel turns it into an UploadModel.
 */
package com.velrito.turnover.model

data class Upload(
    var dbId: Long = 0L,
    var userId: String,
    var uuid: String,
    var path: String,
    var ext: String,
    var digest: String,
    var uploadServer: String,
    var blockCount: Int,
    var currentBlock: Int = -1,
    var url: String,
    var fileLength: Long,
    var blockSize: Int,
    var successBlocks: ArrayList<String>
) {
    fun toModel(): UploadModel {
        // Every field is passed by name, including dbId and currentBlock, which have defaults, and
        // the successBlocks list itself.
        return UploadModel(
            dbId = dbId,
            userId = userId,
            uuid = uuid,
            path = path,
            ext = ext,
            digest = digest,
            uploadServer = uploadServer,
            blockCount = blockCount,
            currentBlock = currentBlock,
            url = url,
            fileLength = fileLength,
            blockSize = blockSize,
            successBlocks = successBlocks
        )
    }
}
