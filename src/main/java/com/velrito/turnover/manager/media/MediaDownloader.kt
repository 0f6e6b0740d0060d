/*
 * Fetches remote media into local files through one shared FileDownloader. Each download starts
 * from a runnable posted to an internal DispatchQueue. prepareMessage fills a message's origin
 * path from its url. prepareMedia fills a temp path built from the URL's file id and an extension
 * chosen by media type. After a download, the file is copied to its destination, the downloaded
 * copy is deleted, and the completion is posted to DispatchQueue.main; when the target already
 * exists or no URL is usable, the completion runs at once on the caller's thread instead.
 */
package com.velrito.turnover.manager.media

import com.velrito.turnover.common.extension.fileId
import com.velrito.turnover.common.extension.tempPathForName
import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.common.util.L
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.haveOrigin
import com.velrito.turnover.model.message.originPath
import com.velrito.turnover.network.download.FileDownloader

import java.io.File

/**
 * 下载消息里的媒体资源
 */
class MediaDownloader {

    private object Singleton {
        val value = MediaDownloader()
    }

    companion object {

        /**
         * Shared instance, taken from the Singleton holder object.
         */
        val INSTANCE: MediaDownloader = Singleton.value

        private const val TAG = "MediaDownloader"

        private const val MEDIA_URL = "http://203.0.113.10:3000/filesystem/"

    }

    private val downloadQueue = DispatchQueue("MediaDownloader/downloadQueue")

    private val downloader = FileDownloader()

    /**
     * Passes straight through to the downloader, with no queueing, no destination copy and no hop
     * to the main thread; callbacks arrive however FileDownloader delivers them.
     */
    fun downloadMedia(url: String, progress: ((Int) -> Unit)?, completion: (File?, String?) -> Unit) {
        downloader.download(url, progress, completion)
    }

    /**
     * The completion gets (true, originPath) on success, and (false, null) when the url is null or
     * empty or the download yields no file.
     */
    fun prepareMessage(message: MessageModel, completion: ((Boolean, String?) -> Unit)?) {
        //判断原图是否存在
        if (message.haveOrigin) {
            completion?.invoke(true, message.originPath)
        } else {
            val url = message.url
            if (url.isNullOrEmpty()) {
                completion?.invoke(false, null)
                return
            }
            
            downloadQueue.postRunnable(Runnable {
                downloader.download(url, { progress ->
                    L.i(TAG, "url: $url, progress: $progress")

                    // Besides being logged, each progress value is stored on
                    // message.callback.netProgress.
                    message.callback.netProgress = progress
                }) { file, e ->
                    if(file != null) {
                        // Overwriting is allowed, so an existing file at originPath is replaced.
                        file.copyTo(File(message.originPath), true)
                        file.delete()

                        DispatchQueue.main.post {
                            completion?.invoke(true, message.originPath)
                        }
                    } else {
                        DispatchQueue.main.post {
                            completion?.invoke(false, null)
                        }
                    }
                }
            })
        }
    }

    /**
     * 下载网络媒体
     */
    fun prepareMedia(media: NetMediaModel, mediaType: Int, completion: ((Boolean, String?) -> Unit)?) {
        val fileUrl: String?
        val ext: String

        // Any other type, including LOCATION and INVALID, falls back to the image URL and
        // media.ext.
        when(mediaType) {
            MediaType.IMAGE, MediaType.GIF -> {
                fileUrl = media.image
                ext = media.ext
            }
            MediaType.VIDEO -> {
                fileUrl = media.video
                ext = "mp4"
            }
            MediaType.AUDIO -> {
                fileUrl = media.audio
                ext = "amr"
            }
            else -> {
                fileUrl = media.image
                ext = media.ext
            }
        }
        val fileId = fileUrl?.fileId()
        L.i(TAG, "fileId: $fileId")
        // Checking fileUrl as well lets it be used as non-null in the download call below.
        if(fileId.isNullOrEmpty() || fileUrl.isNullOrEmpty()) {
            completion?.invoke(false, null)

            return
        }

        // For example, a VIDEO whose URL yields file id abc gives the name abc.mp4, which
        // tempPathForName turns into the cached path checked next.
        val path = "$fileId.$ext".tempPathForName()

        if(path.hasFile()) {
            completion?.invoke(true, path)
        } else {
            downloadQueue.postRunnable(Runnable {
                downloader.download(fileUrl, { progress ->
                    L.i(TAG, "fileUrl: $fileUrl, progress: $progress")

                }) { file, _ ->
                    if(file != null) {
                        file.copyTo(File(path), true)
                        file.delete()

                        DispatchQueue.main.post {
                            completion?.invoke(true, path)
                        }
                    } else {
                        DispatchQueue.main.post {
                            completion?.invoke(false, null)
                        }
                    }
                }
            })
        }
    }

}
