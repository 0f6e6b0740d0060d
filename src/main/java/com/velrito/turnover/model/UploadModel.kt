/*
 * Tracks one file's chunked upload. The File constructor derives the extension, a random uuid, the
 * digest, the block count and one empty success slot per block; the other constructor rebuilds a
 * saved record field by field. Progress lives in currentBlock, url and successBlocks, where a
 * non-empty entry marks a finished block. isAllBlockSuccess reads those slots and reset clears
 * them, while toEntity hands every field to an Upload.
 */
package com.velrito.turnover.model

import com.velrito.turnover.common.extension.getDigest
import com.velrito.turnover.manager.account.accountManager
import java.io.File
import java.util.ArrayList
import java.util.UUID

class UploadModel {
    /**
     * Marked transient so Gson leaves the storage id out of JSON; toEntity still passes it on.
     */
    @Transient
    var dbId: Long = 0
    // 用户id
    var userId: String = ""
    // 文件uuid
    var uuid: String = ""
    // 文件路径
    var path: String = ""
    // 后缀名
    var ext: String = ""
    // md5
    var digest: String = ""
    // 上传服务地址
    var uploadServer: String = ""
    // 文件包含的块数
    var blockCount = 0
    // 当前块序号
    var currentBlock: Int = -1
    // 文件url地址
    var url: String = ""
    // 文件长度
    var fileLength: Long = 0
    // 分块大小
    var blockSize: Int = 0
    // 成功块
    var successBlocks = ArrayList<String>()

    constructor(dbId: Long, userId: String, uuid:String, path: String, ext: String, digest:String, uploadServer:String, blockCount:Int, currentBlock:Int, url:String, fileLength:Long, blockSize:Int, successBlocks:ArrayList<String>) {
        this.dbId = dbId
        this.userId = userId
        this.uuid = uuid
        this.path = path
        this.ext = ext
        this.digest = digest
        this.uploadServer = uploadServer
        this.blockCount = blockCount
        this.currentBlock = currentBlock
        this.url = url
        this.fileLength = fileLength
        this.blockSize = blockSize
        this.successBlocks = successBlocks
    }
    // 文件绝对路径
    constructor(file: File, blockSize: Int) {
        path = file.absolutePath
        // 后缀名，无后缀时为空
        ext = if (file.name.contains(".") && file.name.last() != '.') {
            file.name.substring(file.name.lastIndexOf(".") + 1, file.name.length)
        } else {
            ""
        }
        uuid = UUID.randomUUID().toString()
        //获取md5
        digest = file.getDigest() ?: ""
        //文件分块个数
        blockCount = Math.ceil(file.length().toDouble() / blockSize).toInt()
        fileLength = file.length()
        this.blockSize = blockSize
        // blockCount is the rounded-up quotient, so 10,485,761 bytes at 1,048,576 per block gives
        // 11 blocks, the last one partial; each block gets an empty slot here.
        for (i in (0 until blockCount)) {
            successBlocks.add("")
        }
        // With no current account, a fixed fallback string is stored as the owner.
        userId = accountManager.currentAccount?.phone ?: "19999999999"
    }

    /**
     * Clears progress for a fresh attempt but keeps the file identity, digest and block layout;
     * the new list again holds blockCount empty slots.
     */
    fun reset() {
        currentBlock = -1
        url = ""
        successBlocks = ArrayList<String>(blockCount)
        for (i in (0 until blockCount)) {
            successBlocks.add("")
        }
    }

    /**
     * An empty list, as for a zero-length file with 0 blocks, counts as not done.
     */
    fun isAllBlockSuccess(): Boolean {
        if (successBlocks.size == 0) {
            return false
        }
        for (i in successBlocks) {
            if (i.isEmpty()) {
                return false
            }
        }
        return true
    }

    fun toEntity(): Upload {
        return Upload(dbId, userId, uuid, path, ext, digest, uploadServer, blockCount, currentBlock, url, fileLength, blockSize, successBlocks)
    }

    override fun toString(): String {
        return "UploadModel(dbId=$dbId, userId='$userId', uuid='$uuid', path='$path', ext='$ext', digest='$digest', uploadServer='$uploadServer', blockCount=$blockCount, currentBlock=$currentBlock, url='$url', fileLength=$fileLength, blockSize=$blockSize, successBlocks=$successBlocks)"
    }


}
