package com.velrito.turnover.common.extension

import android.graphics.Bitmap
import java.io.File

/**
 * Writes the bitmap to path (PNG for a .png path, else JPEG at quality), recycling it afterwards when
 * asked. Returns false when writing fails.
 */
fun Bitmap.save(path: String, quality: Int = 100, recycle: Boolean = false): Boolean {
    val result = try {
        val file = File(path)
        file.parentFile?.mkdirs()
        val format = if (path.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        file.outputStream().use { compress(format, quality, it) }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
    if (recycle && !isRecycled) recycle()
    return result
}
