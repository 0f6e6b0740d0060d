package com.velrito.turnover.manager.media

class NetMediaModel {
    var type: Int = MediaType.INVALID
    // A builder that sets no type gets the type of what it holds (a video, else an image); Gson
    // fills the fields directly, so a type read back stays as stored.
    var image: String? = null
        set(value) { field = value; if (type == MediaType.INVALID) type = MediaType.IMAGE }
    var video: String? = null
        set(value) { field = value; if (value != null && type <= MediaType.IMAGE) type = MediaType.VIDEO }
    var audio: String? = null
    var text: String? = null
    var width: Int = 0
    var height: Int = 0
    var duration: Int = 0
    var ext: String = ""
    var fileSize: Long = 0
}
