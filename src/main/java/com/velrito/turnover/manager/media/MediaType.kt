package com.velrito.turnover.manager.media

/**
 * Plain Int codes; prepareMedia treats any unlisted value like IMAGE.
 */
object MediaType {

    //无效数据
    const val INVALID = 0
    //图片
    const val IMAGE = 1
    //gif
    const val GIF = 2

    //视频
    const val VIDEO = 3
    //音频
    const val AUDIO = 4
    //地理位置
    const val LOCATION = 5

}
