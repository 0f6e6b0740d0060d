/*
 * Turns a file into a Uri other apps can open, and computes an MD5 hex digest of its contents.
 */
package com.velrito.turnover.common.extension

import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.MessageDigest

const val FILE_AUTHORITY = "com.velrito.turnover.fileprovider"

/**
 * From API 24 the content Uri comes from FileProvider under FILE_AUTHORITY, which a provider in
 * the manifest must declare; older releases get a file Uri.
 */
fun File.getCompatUri(): Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(appContext, FILE_AUTHORITY, this) //通过FileProvider创建一个content类型的Uri
else Uri.fromFile(this)

/**
 * Returns null for a missing path, a directory or any read error.
 */
fun File.getDigest(): String? {
    val d = System.currentTimeMillis()
    if (!exists() || !isFile) return null
    var inStream: FileInputStream? = null
    try {
        val digest = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(1024)
        var len: Int
        inStream = FileInputStream(this)
        // The also call stores the byte count before the -1 check, so only the bytes actually
        // read, including a short final chunk, reach the digest.
        while (inStream.read(buffer, 0, 1024).also { len = it } != -1) {
            digest.update(buffer, 0, len)
        }
        inStream.close()
        // Signum 1 keeps the value non-negative, and the hex form drops leading zeros, so the
        // result can be shorter than 32 characters.
        val b = BigInteger(1, digest.digest())
        println("md5cost:" + (System.currentTimeMillis() - d))
        return b.toString(16)
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        inStream?.close()
    }
    return null
}
