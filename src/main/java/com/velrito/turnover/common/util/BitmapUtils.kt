/*
 * Image helpers: decodeBitmap subsamples large data, readPictureDegree maps the EXIF orientation
 * tag to a clockwise angle, and rotate applies such an angle to a new bitmap, so the two can be
 * chained to upright a picture.
 */
package com.velrito.turnover.common.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.velrito.turnover.common.extension.calculateInSampleSize

object BitmapUtils {

    /**
     * Decodes the bytes, scaled down to at least reqWidth x reqHeight; 0 for either keeps the full size.
     */
    fun decodeBitmap(data: ByteArray, reqWidth: Int, reqHeight: Int): Bitmap {
        val options = BitmapFactory.Options()
        // The bounds-only pass fills outWidth and outHeight without allocating pixels; the flag
        // must be cleared again or the real decode returns no bitmap.
        if (reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(data, 0, data.size, options)
            options.inSampleSize = options.calculateInSampleSize(reqWidth, reqHeight)
            options.inJustDecodeBounds = false
        }
        return BitmapFactory.decodeByteArray(data, 0, data.size, options)
    }

    fun readPictureDegree(path: String): Int = try {
        // Only the three plain rotations are mapped; mirrored orientations and a missing tag give
        // 0.
        when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // An unreadable file counts as upright instead of failing the caller.
        0
    }

    fun rotate(bitmap: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix().apply { postRotate(degree.toFloat()) }
        // Filtering smooths the resampled pixels; for 90 or 270 the width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
