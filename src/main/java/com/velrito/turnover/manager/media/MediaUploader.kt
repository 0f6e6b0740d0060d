/*
 * Uploads local files through a single shared FileUploader and turns the results into remote URLs
 * on messages and media. Every public entry point ends in uploadMediaRetry, which retries a file
 * until it succeeds or ten minutes pass. Multi-file jobs run one after another on a private serial
 * DispatchQueue. A CountDownLatch lets them wait for the whole batch, and some results are sent
 * back through DispatchQueue.main.
 */
package com.velrito.turnover.manager.media

import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.coverPath
import com.velrito.turnover.model.message.originPath
import com.velrito.turnover.network.http.ApiResponse
import com.velrito.turnover.network.http.response.UploadResultModel
import com.velrito.turnover.network.upload.FileUploader
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Callers use the single instance exposed as INSTANCE.
 */
class MediaUploader {
    private object Singleton {
        val value = MediaUploader()
    }

    companion object {
        val INSTANCE: MediaUploader = Singleton.value
    }

    private val uploader = FileUploader()
    /**
     * This serial queue is where multi-file jobs run and block. Waiting on its results from inside
     * the queue would stall it.
     */
    private val uploadQueue = DispatchQueue("MediaUploader/uploadQueue")
    fun uploadMedia(
        file: File,
        progress: ((Int) -> Unit)?,
        completion: (uploadResult: UploadResultModel?, errorMessage: String?) -> Unit
    ) {
        uploadMediaRetry(file, progress, completion)
    }

    fun uploadMessage(message: MessageModel, completion: (suc: Boolean) -> Unit) {
        // Type 8 messages carry a group of local images, and each image is uploaded separately.
        // All other types go through the cover/origin path.
        when (message.type) {
            8 -> uploadImageGroupMessage(message, completion)
            else -> uploadNormalMessage(message, completion)
        }
    }

    private fun uploadImageGroupMessage(message: MessageModel, completion: (suc: Boolean) -> Unit) {
        val localImages = message.media.imageGroup.localImages
        // If there is no image list, the upload fails at once and nothing is posted to the queue.
        if (localImages == null) {
            completion(false)
            return
        }
        var totalLength = 0L
        localImages.forEach { totalLength += it.fileSize }
        // The latch counts down once per successful image. On a failure it is drained completely,
        // so the await below returns either way.
        val latch = CountDownLatch(localImages.size)
        uploadQueue.postRunnable({
            val medias = mutableListOf<NetMediaModel>()
            var currentLength = 0L
            var success = false
            // Images are uploaded in list order, and currentLength adds up the bytes already sent
            // so that progress covers the whole group.
            for (media in localImages) {
                val net = NetMediaModel()
                net.width = media.width
                net.height = media.height
                net.text = media.note
                net.duration = media.duration.toInt()
                net.ext = media.ext
                net.fileSize = media.fileSize
                net.text = media.filePath
                val file = File(media.filePath)
                uploadMediaRetry(
                    file,
                    progress = { progress ->
                        val p: Long = (progress * file.length() / 100L + currentLength)
                        message.uploadProgress = (p * 100 / totalLength).toInt()
                    },
                    completion = { uploadResult, _ ->
                        if (uploadResult != null && !uploadResult.downloadUrl.isNullOrEmpty()) {
                            currentLength += file.length()
                            success = true
                            medias.add(net)
                            // Finds the first collected entry whose text appears within this
                            // file's path, and stores the download URL on that entry. A null text
                            // is replaced with "^" for the contains test.
                            val data = medias.first { net ->
                                media.filePath.contains(net.text ?: "^")
                            }
                            data.image = uploadResult.downloadUrl
                            latch.countDown()
                        } else {
                            success = false
                            while (latch.count > 0) latch.countDown()
                        }
                    }
                )
                // The loop stops at the first image whose completion has not set success by this
                // point.
                if (success) {
                } else {
                    break
                }
            }
            latch.await()
            // Success is recomputed from the count. The image group is filled only if every image
            // produced an entry.
            success = medias.size == localImages.size
            if (success) {
                message.media.imageGroup.fillMedias(medias, message)
            }
            completion(success)
        })
    }

    private fun uploadNormalMessage(message: MessageModel, completion: (suc: Boolean) -> Unit) {
        uploadQueue.postRunnable({
            var success = true
            var coverUrl: String? = null
            var originUrl: String? = null
            // A cover is uploaded only for type 2 messages that have an existing cover file. A
            // failed cover upload marks the whole message as failed.
            if (message.type == 2 && message.coverPath.hasFile()) {
                uploadMedia(File(message.coverPath), null, completion = { uploadResult, _ ->
                    if (uploadResult != null) {
                        coverUrl = uploadResult.downloadUrl
                    } else {
                        success = false
                    }
                })
            }
            if (message.originPath.hasFile()) {
                uploadMedia(File(message.originPath), progress = {
                    message.uploadProgress = it
                },
                    completion = { uploadResult, _ ->
                        if (uploadResult != null) {
                            originUrl = uploadResult.downloadUrl
                        }
                    })
            }
            // A missing or empty origin URL also means failure. In that case progress goes back to
            // 0 and the message fields are left untouched.
            if (!success || originUrl.isNullOrEmpty()) {
                message.uploadProgress = 0
                completion(false)
                return@postRunnable
            }
            message.url = originUrl
            // The cover URL, which may be null, is stored in describe4.
            message.describe4 = coverUrl
            message.uploadProgress = 100
            completion(true)
        })
    }

    fun uploadMedias(
        paths: List<String>,
        completion: (success: Boolean, images: List<MediaUploadResult>) -> Unit
    ) {
        val images = mutableListOf<MediaUploadResult>()
        // With an empty path list the latch starts at zero. The wait then returns at once and
        // reports success with no images.
        val lock = CountDownLatch(paths.count())
        // The wait runs off uploadQueue, which must stay free for the uploads posted below.
        Schedulers.io().scheduleDirect {
            lock.await()
            DispatchQueue.main.post {
                // Success means every path produced a result. A drained latch after a failure
                // yields a shorter list and false.
                completion(images.count() == paths.count(), images)
            }
        }
        uploadQueue.postRunnable({
            paths.forEach {
                val media = MediaFactory.createForImage(it)
                val follow = uploadMediaSync(media)
                if (follow.success && follow.origin.isNotEmpty()) {
                    images.add(follow)
                    lock.countDown()
                } else {
                    // A failure releases the waiter right away and skips the remaining paths.
                    while (lock.count != 0L) {
                        lock.countDown()
                    }
                    return@postRunnable
                }
            }
        })
    }

    /**
     * Runs the uploads in order: cover, then audio, then the main file. It reads the URLs that the
     * completions set once each uploadMedia call has returned.
     */
    internal fun uploadMediaSync(media: MediaModel): MediaUploadResult {
        var coverSuccess = true
        var audioSuccess = true
        var coverUrl: String? = null
        var audioUrl: String? = null
        var originUrl: String? = null

        // Only type 3 uploads a cover, taken from coverPath.
        if (media.type == 3) {
            uploadMedia(File(media.coverPath), null, completion = { uploadResult, _ ->
                if (uploadResult != null) {
                    coverUrl = uploadResult.downloadUrl
                } else {
                    coverSuccess = false
                }
            })
        }
        if (media.type == 4 || media.audioPath.isNotEmpty()) {
            // audioPath is used when it is set. Otherwise a type 4 media sends filePath as its
            // audio, so that file is uploaded both as audio and as the origin.
            val audio = if (media.audioPath.isNotEmpty()) {
                media.audioPath
            } else {
                media.filePath
            }
            uploadMedia(File(audio), null, completion = { uploadResult, _ ->
                if (uploadResult != null) {
                    audioUrl = uploadResult.downloadUrl
                } else audioSuccess = false
            })
        }
        uploadMedia(File(media.filePath), null, completion = { uploadResult, _ ->
            if (uploadResult != null) {
                originUrl = uploadResult.downloadUrl
            }
        })
        // The result defaults to a failure with an empty origin. Success needs no cover or audio
        // failure and a non-empty origin URL.
        var data = MediaUploadResult(false, "", null, null, media)
        if (coverSuccess && audioSuccess && !originUrl.isNullOrEmpty()) {
            data = MediaUploadResult(true, originUrl!!, coverUrl, audioUrl, media)
        }
        return data
    }

    fun uploadMedia(
        media: MediaModel,
        completion: (success: Boolean, originUrl: String?, coverUrl: String?, audioUrl: String?, media: MediaModel) -> Unit
    ) {
        // Runs the synchronous upload on the serial queue and reports the result on the main
        // queue.
        uploadQueue.postRunnable({
            val data = uploadMediaSync(media)
            DispatchQueue.main.post {
                completion(data.success, data.origin, data.thumbnail, data.audio, data.currentMedia)
            }
        })
    }

    internal fun uploadMediaRetry(
        file: File,
        progress: ((Int) -> Unit)? = null,
        completion: (uploadResult: UploadResultModel?, errorMessage: String?) -> Unit
    ): Disposable {
        // startTime is fixed once per call, so the ten-minute limit covers all retries together
        // rather than each attempt.
        val startTime = System.currentTimeMillis()
        fun isTimeOut(): Boolean {
            return System.currentTimeMillis() - startTime > 600000
        }
        // currentProgress is kept across retries, so only values above the highest one seen so far
        // reach the progress callback.
        var currentProgress = 0
        return Observable.create<UploadResultModel> { emitter ->
            uploader.upload(file, {
                if (it > currentProgress) {
                    progress?.invoke(it)
                    currentProgress = it
                }
            }) { data, error ->
                if (data.isNullOrEmpty()) {
                    emitter.tryOnError(RuntimeException((error ?: "服务器错误，请稍后重试")))
                } else {
                    val response = data.fromJson(object : TypeToken<ApiResponse<UploadResultModel>>() {})
                    // Only a parsed response with status 200 and non-null data counts as success.
                    // Any other response raises an error, which triggers a retry.
                    if (response != null && response.status == 200) {
                        if (response.data != null) {
                            emitter.onNext(response.data!!)
                            emitter.onComplete()
                        } else {
                            emitter.tryOnError(RuntimeException(error))
                        }
                    } else {
                        emitter.tryOnError(RuntimeException(error))
                    }
                }
            }
        }
            .retryUntil { isTimeOut() }
            .subscribeOn(Schedulers.trampoline())
            .observeOn(Schedulers.trampoline())
            .doOnSubscribe {
            }
            .doOnComplete {
            }
            .subscribe({
                // completion is called once, with either the result or the final error message,
                // never both.
                completion(it, null)
            }, {
                completion(null, it.message)
            })
    }
}
