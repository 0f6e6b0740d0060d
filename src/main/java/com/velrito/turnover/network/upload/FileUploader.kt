/*
 * Uploads a file to the upload server in fixed-size blocks, then asks the server to merge them,
 * resuming from progress stored in the database. upload looks the file up by path and either
 * answers at once from a stored url or hands the task to doUpload, which registers callbacks keyed
 * by the task's digest. The first caller for a digest runs the block uploads (getUploadObservable)
 * and the merge (mergeBlocks) on its own thread. A later caller with a different callback blocks
 * on a latch until notifyCompletion reports the shared result. The task is written back to the
 * database after each block, after the merge and when the run ends.
 */
package com.velrito.turnover.network.upload

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJsonTree
import com.velrito.turnover.common.util.L
import com.velrito.turnover.database.Database
import com.velrito.turnover.manager.account.urlProvider
import com.velrito.turnover.model.UploadModel
import com.velrito.turnover.network.OkHttpFactory
import com.velrito.turnover.network.hasNetwork
import com.velrito.turnover.network.http.ApiResponse
import com.velrito.turnover.network.http.response.BlockUploadModel
import com.velrito.turnover.network.http.response.UploadResultModel
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * 判断是否是图片
 */
fun File.isImage(): Boolean {
    // Files of 0 or 1 bytes are never treated as images; otherwise the whole file is read and only
    // its first byte is checked.
    if (this.length() <= 1) return false

    val head = this.readBytes()[0]
    // Masking with 0xFF turns the signed Byte into 0..255, so a stored byte of -1 compares equal
    // to 0xFF and -119 equal to 0x89.
    return (head.toInt() and 0xFF) == 0xFF || (head.toInt() and 0xFF) == 0x89
}

class FileUploader {
    companion object {
        /**
         * Bytes per block, given to new UploadModel tasks and used as the read buffer size; each
         * read takes at most 51200 bytes, so block 2 starts at offset 102400.
         */
        private const val BLOCK_SIZE = 51200
        private const val TAG = "FileUploader"
    }

    private val db = Database.INSTANCE.common
    /**
     * Completion wrappers per task digest; while a digest has an entry, an upload for it is
     * treated as running. Only notifyCompletion removes entries.
     */
    private val taskCompletionCallbackMap = mutableMapOf<String, MutableList<CompletionCallbackWrapper>>()
    /**
     * Progress listeners per digest, filled alongside the completion map and cleared together with
     * it.
     */
    private val taskProgressCallbackMap = mutableMapOf<String, MutableList<(Int) -> Unit>>()

    /**
     * Looks the task up by absolute path. A stored non-empty url completes immediately on the
     * caller's thread with no progress calls; otherwise the upload is run or waited for before
     * this returns. The declared exceptions come from opening the file and from waiting on the
     * latch.
     */
    @Throws(FileNotFoundException::class, InterruptedException::class)
    fun upload(file: File, progress: ((Int) -> Unit)? = null, completion: (url: String?, error: String?) -> Unit) {
        val task  = db.getUploadTask(file.absolutePath) //TODO: 这里没有比较文件digest,毕竟检查太过耗时，这么做会有点小问题，比如一个已经删除的文件，也会返回url
        if(task != null) {
            if(task.url.isNotEmpty()) {
                completion(UploadResultModel.createResultFromUrl(task.url), null)
            } else {
                doUpload(task, progress, completion)
            }
        } else {
            val newTask = UploadModel(file, BLOCK_SIZE)
            // A new task is saved before any block is sent, so later updates and a later upload of
            // the same path find it.
            db.newUploadTask(newTask)
            doUpload(newTask, progress, completion)
        }
    }

    @Throws(FileNotFoundException::class, InterruptedException::class)
    private fun doUpload(task: UploadModel, progress: ((Int) -> Unit)? = null,  completion: (url: String?, error: String?) -> Unit) {
        var isUploading = false
        val threadLock = CountDownLatch(1)
        // Checking and registering under one lock stops two callers with different callbacks for
        // the same digest from both deciding to upload.
        synchronized(this) {
            // True only when the digest already has an entry and this callback (compared by hash)
            // is not in it; the same callback calling again is treated as the uploader and runs
            // the upload itself.
            isUploading = taskCompletionCallbackMap.containsKey(task.digest) && taskCompletionCallbackMap[task.digest]?.contains(CompletionCallbackWrapper(completion, null)) != true
            // Only a waiting caller's wrapper carries the latch, so notifyCompletion's countDown
            // releases exactly the threads parked below.
            newCompletionCallback(task.digest, CompletionCallbackWrapper(completion, if(isUploading) threadLock else null))
            newProgressCallback(task.digest, progress)
        }
        if(isUploading) {
            L.i("FileUploader", "该文件正在上传，阻塞这个线程，直到上传完成后，一并回调结果")
            // Parked until notifyCompletion counts the latch down; by then this caller's
            // completion has already been invoked on the uploading thread.
            threadLock.await()
            return
        }
        // Opened read-only here and closed only in the doFinally below.
        val file = RandomAccessFile(task.path, "r")
        // One buffer is reused for every block; getUploadObservable copies the bytes it read
        // before sending them.
        val data = ByteArray(task.blockSize)
        L.i("FileUploader", "doUpload--------task=${task}")
        // Resumes after the last recorded block: with blockCount 5 and currentBlock 1, indices 2,
        // 3 and 4 are sent. When currentBlock is already the last index, no block is sent and a
        // single "success" item goes straight to the merge.
        val doUploadObservable = if(task.currentBlock < task.blockCount-1) {
            Observable.fromIterable(task.currentBlock+1 until task.blockCount)
                    .flatMap({
                        getUploadObservable(task, it, file, data)
                    })
        } else {
            Observable.just("success")
        }

        // The predicate tests task.successBlocks, not the emitted string; each item that passes
        // starts a mergeBlocks call.
        doUploadObservable.filter { !task.successBlocks.contains("") }// 如果有分块上传失败，那么这文件就不应该合并
                .flatMap {
                    this@FileUploader.mergeBlocks(task)
                }.subscribeOn(Schedulers.trampoline())
                .observeOn(Schedulers.trampoline())
                .doFinally {
                    // Runs after success or error, so the stored task keeps currentBlock,
                    // successBlocks and url for the next upload call.
                    db.updateUploadTask(task)
                    file.close()
                }.subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(t: String) {
                        L.i("FileUploader", "文件上传完成")
                        // t is the full response text of the merge request, passed as the first
                        // argument to every completion registered for the digest.
                        notifyCompletion(task.digest, t, null)
                    }

                    override fun onError(e: Throwable) {
                        // Waits 1 s before reporting a failure when hasNetwork is true and 5 s
                        // when it is false, blocking the uploading thread; an interrupt only ends
                        // the wait early.
                        val delayMs = if(hasNetwork) 1000L else 5000L
                        try {
                            Thread.sleep(delayMs)
                        } catch (e: InterruptedException) {
                        }

                        // The message is one of those set in getUploadObservable or mergeBlocks,
                        // and goes to every callback for the digest.
                        notifyCompletion(task.digest, null, e.message)
                    }

                    override fun onComplete() {
                    }

                })
    }

    /**
     * Sends one block as a multipart POST to uploadServer + "/filesystem/upload". On success it
     * emits one item: "success" when this was the last block and all blocks are recorded, ""
     * otherwise.
     */
    private fun getUploadObservable(task: UploadModel, index: Int, file: RandomAccessFile, blockData: ByteArray): Observable<String> {
        return Observable.create<String> { emitter ->
            if (task.successBlocks.size < task.blockCount) {
                task.reset()
            }
            // The offset is computed as Long: block 3 with 51200-byte blocks starts at 153600.
            val offset = index * task.blockSize.toLong()
            file.seek(offset)
            val readCount = file.read(blockData)
            // read returns -1 past the end of the file, which fails the block with the read error
            // below.
            if (readCount > 0) {
                // copyOf trims the shared buffer to the bytes actually read, so a short final
                // block is sent at its real length.
                val uploadData = blockData.copyOf(readCount)
                // The same requestId, userId plus uuid in upper case, is sent with every block and
                // with the merge request.
                val requestId = (task.userId + task.uuid).toUpperCase()
                L.i("FileUploader", "requestId=${requestId}")
                // The part filename is requestId plus the extension, upper-cased; ext "png" gives
                // a name ending in ".PNG", and an empty ext gives no dot.
                val name = ("$requestId${if (task.ext == "") "" else ".${task.ext}"}").toUpperCase()
                L.i("FileUploader", "idx=$index,offset=$offset,target=${uploadData.printArray()}}")

                // Progress covers the whole file: offset 153600 plus 25600 bytes written of a
                // 200000-byte file gives 89.6, reported as 89.
                val targetBody = ProgressRequestBody(
                        RequestBody.create("application/octet-stream".toMediaTypeOrNull(), uploadData),
                        { bytesWritten, _ ->
                            val fProgress = (offset + bytesWritten).toFloat() / task.fileLength.toFloat() * 100
                            L.i("FileUploader", "total_progress=${fProgress.toFloat()}")
                            notifyProgress(task.digest, fProgress.toInt())
                        })

                val requestBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("userId", task.userId)
                        .addFormDataPart("idx", index.toString())
                        .addFormDataPart("requestId", requestId)
                        .addFormDataPart("file", name, targetBody)
                        .build()


                // The server address is looked up once per task and kept on it, so later blocks
                // and the merge use the same server; an empty lookup fails the block.
                if(task.uploadServer.isEmpty()) {
                    task.uploadServer = urlProvider.getUploadUri().orEmpty()
                }
                val uploadServer = task.uploadServer
                if(uploadServer.isNotEmpty()) {
                    val request = Request.Builder()
                            .url("$uploadServer/filesystem/upload")
                            .post(requestBody)
                            .build()

                    var response: Response? = null
                    try {
                        // execute() runs on this thread. Any exception in this try, including from
                        // reading or parsing the body, is reported as the fixed network error
                        // message.
                        response = OkHttpFactory.getUploadClient().newCall(request).execute()
                        if (response.isSuccessful && response.body != null) {
                            val json = response.body!!.string()
                            L.i("FileUploader", "result=${json}")
                            val result = json.fromJson<ApiResponse<BlockUploadModel>>(object : TypeToken<ApiResponse<BlockUploadModel>>() {})
                            val data = result?.data
                            if (result != null && result.success && data != null) {
                                // A block is recorded only when data.isSuccess(task) accepts the
                                // reply: currentBlock becomes the server's idx, and its blockName
                                // is stored at that index.
                                if(data.isSuccess(task)) {
                                    task.currentBlock = data.idx
                                    task.successBlocks[data.idx] = data.blockName
                                    // With blockCount 3, the reply for idx 2 emits "success" if
                                    // every block is recorded; replies for idx 0 and 1 emit "".
                                    emitter.onNext(if(task.currentBlock == task.blockCount-1 && task.isAllBlockSuccess()) "success" else "")
                                    emitter.onComplete()
                                } else {
                                    emitter.onError(RuntimeException("服务器错误，请稍后重试"))
                                }
                            } else {
                                emitter.onError(RuntimeException("服务器错误，请稍后重试"))
                            }
                        } else {
                            L.e("FileUploader", "upload: $response")
                            emitter.onError(RuntimeException("服务器错误，请稍后重试"))
                        }
                    } catch (e: Exception) {
                        L.e("FileUploader", e.localizedMessage.orEmpty())
                        emitter.onError(RuntimeException("网络错误，请检查您的网络设置"))
                    } finally {
                        // Closed whether the call succeeded, failed or threw.
                        response?.close()
                    }
                } else {
                    emitter.onError(RuntimeException("服务器地址获取失败"))
                }
            } else {
                emitter.onError(RuntimeException("读取文件失败"))
            }

        }.doFinally {
            // Saves the task after each block attempt, whether it succeeded or failed.
            db.updateUploadTask(task)
        }
    }

    /**
     * Posts JSON with userId, ext, requestId and the block-name list to uploadServer +
     * "/filesystem/resolve". On success it stores the download url on the task and emits the raw
     * response text.
     */
    private fun mergeBlocks(task: UploadModel): Observable<String> {
        L.i("FileUploader", "task.successBlocks=${task.successBlocks}")
        return Observable.create<String> { emitter ->
            if (!task.isAllBlockSuccess()) {
                task.reset()
                emitter.onError(RuntimeException("合并文件失败"))
            } else {
                val obj = JsonObject().apply {
                    addProperty("userId", task.userId)
                    addProperty("ext", task.ext)
                    val requestId = (task.userId + task.uuid).toUpperCase()
                    addProperty("requestId", requestId)
                    add("blockList", task.successBlocks.toJsonTree())
                }
                val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), obj.toString().apply { L.i("FileUploader", "json=${this}") })

                // thumb is 1 for png, jpg or jpeg in any letter case, else 0, and is sent as both
                // flags: ext "JPG" gives isThumb=1&isOriginal=1.
                val thumb = if("png".equals(task.ext, true) || "jpg".equals(task.ext, true) || "jpeg".equals(task.ext, true)) 1 else 0

                val request = Request.Builder()
                        .url("${task.uploadServer}/filesystem/resolve?isThumb=$thumb&isOriginal=$thumb")
                        .post(requestBody)
                        .build()
                var response: Response? = null
                try {
                    response = OkHttpFactory.getUploadClient().newCall(request).execute()
                    if (response != null && response.isSuccessful) {
                        // response.body是Stream，只能读取一次
                        val json = response.body!!.string()
                        val result = json.fromJson<ApiResponse<UploadResultModel>>(object : TypeToken<ApiResponse<UploadResultModel>>() {})
                        if (result != null) {
                            if (result.success && result.data != null) {
                                // A null downloadUrl is stored as an empty string, so upload will
                                // not answer from the cache for this path next time.
                                task.url = result.data!!.downloadUrl.orEmpty()
                                L.i("FileUploader","task.url =${task.url}")
                                emitter.onNext(json)
                                emitter.onComplete()
                            } else {
                                if(result.status == 500) {
                                    //服务器错误，那么就应该重新上传整个文件
                                    task.reset()
                                    emitter.onError(RuntimeException("合并文件失败"))
                                } else {
                                    emitter.onError(RuntimeException("合并文件失败"))
                                }
                            }
                        } else {
                            emitter.onError(RuntimeException("合并文件失败"))
                        }
                    } else {
                        emitter.onError(RuntimeException("合并文件失败"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The exception's own message is kept here, unlike block uploads, which
                    // replace it with a fixed network error.
                    emitter.onError(RuntimeException(e.message))
                } finally {
                    response?.close()
                }
            }
        }.doFinally {
            // Persists the url, or the reset state, after every merge attempt.
            db.updateUploadTask(task)
        }
    }

    //region 回调通知
    @Synchronized
    private fun newCompletionCallback(digest:String, callback: CompletionCallbackWrapper?) {
        // Called inside doUpload's synchronized(this); @Synchronized takes the same reentrant
        // monitor. Adds the wrapper unless an equal one (same callback hash) is present; a null
        // wrapper only ensures the digest has an entry.
        if(callback != null) {
            taskCompletionCallbackMap[digest]?.apply {
                if(!this.contains(callback)) {
                    this.add(callback)
                }
            }?:run {
                taskCompletionCallbackMap[digest] = mutableListOf(callback)
            }
        } else {
            if(!taskCompletionCallbackMap.containsKey(digest)) {
                taskCompletionCallbackMap[digest] = mutableListOf()
            }
        }
    }

    @Synchronized
    private fun notifyCompletion(digest:String, result: String?, error: String?) {
        // Callbacks run while this object's lock is held, so other threads entering doUpload or
        // notifyProgress wait until all of them return. Each completion is invoked before its
        // latch is counted down.
        for (pair in taskCompletionCallbackMap) {
            if(pair.key == digest) {
                for (e in pair.value) {
                    e.callback?.invoke(result, error)
                    e.threadLock?.countDown()
                }
            }
        }
        // Removing both entries means a later upload of this digest starts a new run instead of
        // waiting.
        taskCompletionCallbackMap.remove(digest)
        taskProgressCallbackMap.remove(digest)
    }

    @Synchronized
    internal fun notifyProgress(digest:String, progress: Int) {
        // Reached from ProgressRequestBody while execute() writes a block, on the uploading
        // thread; listeners get whole percentages of the entire file.
        for(pair in taskProgressCallbackMap) {
            if(pair.key == digest) {
                for (e in pair.value) {
                    e.invoke(progress)
                }
            }
        }
    }

    @Synchronized
    private fun newProgressCallback(digest:String, callback:((Int) -> Unit)?) {
        // Same rules as newCompletionCallback, but listeners are compared by the lambda's own
        // equals rather than by a wrapper.
        if(callback != null) {
            taskProgressCallbackMap[digest]?.apply {
                if (!this.contains(callback)) {
                    this.add(callback)
                }
            }?:run {
                taskProgressCallbackMap[digest] = mutableListOf(callback)
            }
        } else {
            if(!taskProgressCallbackMap.containsKey(digest)) {
                taskProgressCallbackMap[digest] = mutableListOf()
            }
        }
    }
    //endregion
    internal fun ByteArray?.printArray(): String {
        // Renders at most the first 50 bytes as a list for logging; a null receiver throws.
        return this!!.take(50).toString()
    }
}
