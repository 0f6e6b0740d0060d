package com.velrito.turnover.network.upload

import java.io.File

/**
 * 判断是否是图片
 */
fun File.isImage(): Boolean {
    // Files of zero or one byte never count as images.
    if (this.length() <= 1) return false

    // Only the first byte is tested; 0xFF or 0x89 counts as an image.
    val head = this.readBytes()[0]
    return (head.toInt() and 0xFF) == 0xFF || (head.toInt() and 0xFF) == 0x89
}
