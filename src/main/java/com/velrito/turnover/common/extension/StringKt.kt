package com.velrito.turnover.common.extension

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Base64
import android.util.Patterns
import java.io.File
import java.nio.charset.Charset
import java.util.UUID

private val VIDEO_EXTS = setOf("mp4", "3gp", "mov", "mkv", "avi", "webm", "m4v", "flv", "wmv", "ts")

// GB2312 codes where the pinyin initials A..Z (without I, U, V) begin, ending with the last level-1 hanzi
private const val GB_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ"
private val GB_BOUNDS = intArrayOf(0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
    0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
    0xD4D1, 0xD7FA)

val tempDir: File
    get() = appContext.getTempDir()

fun String?.hasFile(): Boolean = !isNullOrEmpty() && File(this).isFile

fun String.isUrl(): Boolean = Patterns.WEB_URL.matcher(this).matches()

fun String.isMobile(): Boolean = matches(Regex("^1\\d{10}$"))

fun String.isVideo(): Boolean = ext()?.lowercase() in VIDEO_EXTS

/**
 * The file extension without the dot, or null when the name has none.
 */
fun String.ext(): String? = File(this).extension.takeIf { it.isNotEmpty() }

/**
 * The last path segment of a file url, e.g. the id of http://host/filesystem/<id>.
 */
fun String.fileId(): String = substringBefore('?').substringAfterLast('/')

/**
 * Upper-case initial for index bars: latin letters as they are, hanzi by their pinyin initial, else '#'.
 */
fun String.firstLetter(): Char {
    val c = firstOrNull() ?: return '#'
    if (c in 'a'..'z' || c in 'A'..'Z') return c.uppercaseChar()
    val bytes = c.toString().toByteArray(Charset.forName("GB2312"))
    if (bytes.size < 2) return '#'
    val code = (bytes[0].toInt() and 0xFF shl 8) or (bytes[1].toInt() and 0xFF)
    for (i in GB_LETTERS.indices) {
        if (code >= GB_BOUNDS[i] && code < GB_BOUNDS[i + 1]) return GB_LETTERS[i]
    }
    return '#'
}

fun String.toURLBase64(): String? = try {
    Base64.encodeToString(toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
} catch (e: Exception) {
    null
}

fun String.fromURLBase64(): String? = try {
    String(Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
} catch (e: Exception) {
    null
}

/**
 * The query parameters of a url, or null when it has none.
 */
fun String.parseUrlParams(): Map<String, String>? {
    val query = substringAfter('?', "").substringBefore('#')
    if (query.isEmpty()) return null
    return query.split('&').filter { it.isNotEmpty() }.associate {
        Uri.decode(it.substringBefore('=')) to Uri.decode(it.substringAfter('=', ""))
    }
}

fun String.getLinks(): List<String> {
    val matcher = Patterns.WEB_URL.matcher(this)
    val links = arrayListOf<String>()
    while (matcher.find()) links.add(matcher.group())
    return links
}

/**
 * Splits the text into its urls and the non-blank runs between them, in order.
 */
fun String.splitWithUrls(): List<String> {
    val matcher = Patterns.WEB_URL.matcher(this)
    val splits = arrayListOf<String>()
    var last = 0
    while (matcher.find()) {
        substring(last, matcher.start()).takeIf { it.isNotBlank() }?.let { splits.add(it) }
        splits.add(matcher.group())
        last = matcher.end()
    }
    substring(last).takeIf { it.isNotBlank() }?.let { splits.add(it) }
    return splits
}

/**
 * A new path in the temp directory with this extension.
 */
fun String.tempPathForExt(): String =
    File(tempDir, UUID.randomUUID().toString() + if (isEmpty()) "" else ".$this").absolutePath

fun String.tempPathForName(): String = File(tempDir, this).absolutePath

/**
 * Copies the image or video at this path into the shared folder and lets the media scanner add it
 * to the gallery. The completion runs on the main thread.
 */
fun String.savePhoto(completion: (Boolean, String?) -> Unit) {
    runIO {
        val result = try {
            val dest = File(appContext.getCommonDir(), File(this).name)
            dest.parentFile?.mkdirs()
            if (dest.absolutePath != File(this).absolutePath) File(this).copyTo(dest, true)
            MediaScannerConnection.scanFile(appContext, arrayOf(dest.absolutePath), null, null)
            true to dest.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            false to e.localizedMessage
        }
        runMain { completion(result.first, result.second) }
    }
}

fun String?.copyToClipboard(): Boolean {
    if (isNullOrEmpty()) return false
    val manager = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false
    manager.setPrimaryClip(ClipData.newPlainText(null, this))
    return true
}
