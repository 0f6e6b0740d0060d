/*
 * Builds MediaModel records for outgoing image, GIF, video, audio and location attachments. The
 * image and video builders copy or re-encode the source into paths from tempPathForExt, also
 * writing a cover for still images and videos, and record dimensions and size. The audio builder
 * keeps the given file where it is. A missing source gives an empty MediaModel() rather than an
 * exception, and image builders read fileSize from the written file, so a re-encoded image reports
 * its new size.
 */
package com.velrito.turnover.manager.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.provider.MediaStore

import com.velrito.turnover.common.extension.save
import com.velrito.turnover.common.extension.screenHeight
import com.velrito.turnover.common.extension.tempPathForExt
import com.velrito.turnover.common.extension.ext
import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.util.BitmapUtils
import com.velrito.turnover.common.util.L

import java.io.File

/**
 * 创建多媒体的工厂类
 */
object MediaFactory {


    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Attachment - Image / Gif
    ////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * 创建图片
     */
    fun createForImage(photo: PhotoModel, origin: Boolean): MediaModel {
        val originFile = File(photo.data)
        if(!originFile.exists()) return MediaModel()

        val media = MediaModel()

        // Throws if the photo has no extension.
        media.ext = photo.extension!!
        media.width = photo.width
        media.height = photo.height
        // The extension alone decides the type: "GIF" or "gif" gives MediaType.GIF, anything else
        // gives IMAGE.
        media.type = if(media.ext.equals("gif", true)) MediaType.GIF else MediaType.IMAGE
        media.filePath = media.ext.tempPathForExt()

        // GIFs are copied byte for byte with no decoding and no cover, so their width and height
        // stay as the photo reported them.
        if(media.type == MediaType.GIF) {
            originFile.copyTo(File(media.filePath), true)
        } else {
            media.coverPath = media.ext.tempPathForExt()

            val bitmap: Bitmap
            // With origin, the full decoded bitmap only feeds the cover, while the file is the
            // untouched original. Without it, the bitmap is decoded with screenHeight bounds and
            // written as both cover and file, using save settings 20 and 90.
            if (origin) {
                bitmap = BitmapUtils.decodeBitmap(originFile.readBytes(), 0, 0)
                bitmap.save(media.coverPath, 20, false)
                originFile.copyTo(File(media.filePath), true)
            } else {
                bitmap = BitmapUtils.decodeBitmap(originFile.readBytes(), screenHeight, screenHeight)
                bitmap.save(media.coverPath, 20, false)
                bitmap.save(media.filePath, 90, false)
            }

            // Photo dimensions of zero or less are replaced by the decoded bitmap's; for example,
            // a 0x0 photo decoded at 1080x1920 ends up 1080x1920.
            if(media.width <= 0) media.width = bitmap.width
            if(media.height <= 0) media.height = bitmap.height
            bitmap.recycle()
        }

        media.origin = origin
        media.fileSize = File(media.filePath!!).length()
        L.d(msg = "图片大小: ${media.fileSize / 1024}kb")

        return media
    }


    /**
     * 创建图片
     */
    fun createForImage(path: String, origin: Boolean = false): MediaModel {
        val ext = path.ext()
        // An empty path, a missing file or a path without an extension yields an empty MediaModel.
        if(path.isEmpty()
                || !path.hasFile()
                || ext.isNullOrEmpty()) {
            return MediaModel()
        }

        // Width and height always come from this decode, GIFs included, unlike the PhotoModel
        // overload.
        val bitmap = BitmapFactory.decodeFile(path)

        val media = MediaModel()

        media.ext = ext
        media.width = bitmap.width
        media.height = bitmap.height
        media.type = if(media.ext.equals("gif", true)) MediaType.GIF else MediaType.IMAGE
        media.filePath = media.ext.tempPathForExt()

        if (media.type == MediaType.GIF) {
            File(path).copyTo(File(media.filePath), true)
        } else {
            media.coverPath = media.ext.tempPathForExt()
            bitmap.save(media.coverPath, 20, false)

            // This overload never scales: origin only chooses between copying the source and
            // re-encoding the full-size bitmap.
            if (origin) {
                File(path).copyTo(File(media.filePath), true)
            } else {
                bitmap.save(media.filePath, 90)
            }
        }

        media.origin = origin
        media.fileSize = File(media.filePath!!).length()
        L.d(msg = "图片大小: ${media.fileSize / 1024}kb")

        return media
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Attachment - Video
    ////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * 创建视频
     */
    fun createForVideo(path: String, duration: Long? = null): MediaModel {
        if(path.isEmpty() || !path.hasFile()) return MediaModel()

        val file = File(path)
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(path)

        // getFrameAtTime takes microseconds, so this asks for the sync frame nearest the very
        // start; if none is returned, ThumbnailUtils is tried instead.
        val bitmap = (retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?: getThumbnail(path))
        // A given duration overrides the metadata; both are in milliseconds, so for example 4500
        // becomes 4.5 seconds.
        val videoDuration = (duration ?: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()) / 1000f
        // Released once the frame and duration are read, before the model is built.
        retriever.release()

        val media = MediaModel()

        media.ext = "mp4"
        media.coverPath = "jpg".tempPathForExt()
        media.filePath = media.ext.tempPathForExt()
        media.width = bitmap!!.width
        media.height = bitmap.height
        media.type = MediaType.VIDEO
        media.duration = videoDuration
        // The size comes from the source, whose bytes are copied unchanged below.
        media.fileSize = file.length()

        bitmap.save(media.coverPath, 60)
        file.copyTo(File(media.filePath), true)
        L.d(msg = "视频大小: ${media.fileSize / 1024}kb")

        return media
    }

    private fun getThumbnail(path: String): Bitmap? {
        return try {
            // Any exception from thumbnail creation becomes a null result.
            ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND)
        } catch(e: Exception) {
            null
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Attachment - Audio
    ////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * 创建音频
     */
    fun createForAudio(file: File, text: String?, duration: Long): MediaModel {
        if(!file.exists()) return MediaModel()

        val media = MediaModel()

        media.ext = "amr"
        // The audio file is referenced in place, not copied to a temp path.
        media.filePath = file.absolutePath
        media.type = MediaType.AUDIO
        media.note = text
        // Milliseconds to seconds, so for example 3200 becomes 3.2.
        media.duration = duration / 1000f
        media.fileSize = file.length()
        L.d(msg = "音频大小: ${media.fileSize / 1024}kb 录音长度: ${media.duration}s")

        return media
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Attachment - Location
    ////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * 创建地理位置
     */
    fun createForLocation(name: String?, bitmap: Bitmap?, latitude: Double, longitude: Double): MediaModel {
        // No input is checked here, and fileSize is not set. A null bitmap still produces a model
        // with a filePath, but no file is written there.
        val media = MediaModel()

        media.ext = "jpg"
        media.filePath = media.ext.tempPathForExt()
        media.type = MediaType.LOCATION
        media.note = name
        // Without a bitmap, the size falls back to 1x1.
        media.width = bitmap?.width?: 1
        media.height = bitmap?.height?: 1
        media.latitude = latitude
        media.longitude = longitude
        L.d(msg = "地理位置: $latitude, $longitude")

        bitmap?.save(media.filePath, 90)

        return media
    }

}
