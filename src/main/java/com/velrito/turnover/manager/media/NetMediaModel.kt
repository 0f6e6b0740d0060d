package com.velrito.turnover.manager.media

class NetMediaModel {
    var type: Int = MediaType.INVALID
    var image: String? = null
    var video: String? = null
    var audio: String? = null
    var text: String? = null
    var width: Int = 0
    var height: Int = 0
    var duration: Int = 0
    var ext: String = ""
    var fileSize: Long = 0
}
