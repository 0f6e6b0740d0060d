package com.velrito.turnover.common.extension

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Resolves a Uri to a filesystem path, or returns null when no path can be worked out.
 */
fun Uri.getFilePath(context: Context): String? {
    // DocumentProvider
    if (DocumentsContract.isDocumentUri(context, this)) {
        // ExternalStorageProvider
        if (isExternalStorageDocument()) {
            val docId = DocumentsContract.getDocumentId(this)
            // An external storage document id looks like "primary:DCIM/a.jpg". The part before the
            // colon names the volume and the rest is the relative path.
            val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val type = split[0]
            return if ("primary".equals(type, ignoreCase = true)) {
                Environment.getExternalStorageDirectory().toString() + "/" + split[1]
            } else {
                // TODO handle non-primary volumes
                null
            }

            // DownloadsProvider
        } else if (isDownloadsDocument()) {
            return getDataColumn(context, this)

            // MediaProvider
        } else if (isMediaDocument()) {
            val docId = DocumentsContract.getDocumentId(this)
            // A media document id looks like "image:42". The type picks the MediaStore collection
            // and the number becomes the _id in the query.
            val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val type = split[0]

            var contentUri: Uri? = null
            when (type) {
                "image" ->
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                "video" ->
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                "audio" ->
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> {
                }
            }

            val selection = "_id=?"
            val selectionArgs = arrayOf(split[1])

            if (contentUri != null) {
                return getDataColumn(context, contentUri, selection, selectionArgs)
            }
        }
        // MediaStore (and general)
    } else if ("content".equals(scheme, ignoreCase = true)) {
        return getDataColumn(context, this)

        // File
    } else if ("file".equals(scheme, ignoreCase = true)) {
        return path
    }
    return null
}


private fun Uri.isDownloadsDocument(): Boolean {
    return "com.android.providers.downloads.documents" == authority
}

private fun Uri.isExternalStorageDocument(): Boolean {
    return "com.android.externalstorage.documents" == authority
}

private fun Uri.isMediaDocument(): Boolean {
    return "com.android.providers.media.documents" == authority
}


/**
 * Get the value of the data column for this Uri. This is useful for
 * MediaStore Uris, and other file-based ContentProviders.
 *
 * @param context       The context.
 * @param uri           The Uri to query.
 * @param selection     (Optional) Filter used in the query.
 * @param selectionArgs (Optional) Selection arguments used in the query.
 * @return The value of the _data column, which is typically a file path.
 */
private fun getDataColumn(context: Context, uri: Uri, selection: String? = null,
                          selectionArgs: Array<String>? = null): String? {
    // Any failure in the query, including a missing column, yields null.
    var cursor: Cursor? = null
    val column = "_data"
    val projection = arrayOf(column)

    try {
        cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        if (cursor != null && cursor.moveToFirst()) {
            val index = cursor.getColumnIndexOrThrow(column)
            return cursor.getString(index)
        }
    } catch (ex: Exception) {
    } finally {
        // Runs after the return inside the try too, so the cursor is always closed.
        cursor?.close()
    }
    return null
}
