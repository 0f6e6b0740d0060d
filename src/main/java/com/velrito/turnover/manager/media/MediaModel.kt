package com.velrito.turnover.manager.media

/**
 * A local media file ready to send or upload, as MediaFactory builds it. Stored as JSON by the
 * converters.
 */
class MediaModel : java.io.Serializable {
    /**
     * @see MediaType
     */
    var type = MediaType.INVALID
    var ext = ""
    var filePath = ""
    var coverPath = ""
    var audioPath = ""
    var width = 0
    var height = 0
    var fileSize = 0L
    var duration = 0f             // 秒
    var origin = false
    var note: String? = null      // 语音文字 / 地点名称
    var latitude = 0.0
    var longitude = 0.0
    var identifer: String? = null  // 上传任务中用来匹配媒体
}
