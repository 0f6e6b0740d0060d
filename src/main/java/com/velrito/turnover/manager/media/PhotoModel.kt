/*
 * Holds one gallery image or video. It is either filled from a MediaStore cursor row, reading each
 * column only when the cursor has it, or made from a bare file path. Equality and hashing both use
 * the file path alone, so two instances for the same file match in sets and lists whatever their
 * other fields hold.
 */
package com.velrito.turnover.manager.media

import android.database.Cursor
import android.provider.MediaStore
import com.velrito.turnover.common.extension.ext

/**
 * An image or video of the device gallery, read from a MediaStore row or made from a path.
 */
class PhotoModel() {
    var id = 0L
    var data: String? = null           // 文件路径
    var bucketId: String? = null
    var bucketName: String? = null
    var dateTaken = 0L
    var size = 0L
    var width = 0
    var height = 0
    var duration = 0L                  // 毫秒
    var isVideo = false

    /**
     * Computed from data on each read; it is null when there is no path.
     */
    val extension: String?
        get() = data?.ext()

    constructor(path: String, isVideo: Boolean = false) : this() {
        this.data = path
        this.isVideo = isVideo
    }

    constructor(cursor: Cursor, isVideo: Boolean) : this() {
        // Index of a column, or null when the cursor lacks that column (getColumnIndex gives -1),
        // so a missing column leaves the default 0 or null instead of failing.
        fun column(name: String) = cursor.getColumnIndex(name).takeIf { it >= 0 }
        id = column(MediaStore.MediaColumns._ID)?.let { cursor.getLong(it) } ?: 0L
        data = column(MediaStore.MediaColumns.DATA)?.let { cursor.getString(it) }
        bucketId = column(MediaStore.Images.Media.BUCKET_ID)?.let { cursor.getString(it) }
        bucketName = column(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)?.let { cursor.getString(it) }
        dateTaken = column(MediaStore.Images.Media.DATE_TAKEN)?.let { cursor.getLong(it) } ?: 0L
        size = column(MediaStore.MediaColumns.SIZE)?.let { cursor.getLong(it) } ?: 0L
        width = column(MediaStore.MediaColumns.WIDTH)?.let { cursor.getInt(it) } ?: 0
        height = column(MediaStore.MediaColumns.HEIGHT)?.let { cursor.getInt(it) } ?: 0
        // Duration is read only for video rows; images keep 0.
        if (isVideo) duration = column(MediaStore.Video.Media.DURATION)?.let { cursor.getLong(it) } ?: 0L
        this.isVideo = isVideo
    }

    override fun equals(other: Any?): Boolean {
        // Identity is the file path, so a copy read back from JSON matches the listed one.
        return this === other || (other is PhotoModel && data == other.data)
    }

    /**
     * Consistent with equals. A null path hashes to 0, and all models without a path are equal to
     * each other.
     */
    override fun hashCode(): Int = data.hashCode()
}
