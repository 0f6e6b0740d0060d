/*
 * Scans the device's media store for images and videos, publishes them newest first through the
 * photos LiveData, and groups that list into folders on demand. loadPhotos queries on an RxJava io
 * thread and hands the result to the main thread, so photos.value stays null until the scan ends.
 * loadFolders reads that value and caches its grouping in folders, built only once; called before
 * the scan ends, it returns an empty list and builds on a later call.
 */
package com.velrito.turnover.ui.gallery

import android.provider.MediaStore
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.common.extension.runMain
import com.velrito.turnover.manager.media.PhotoFolderModel
import com.velrito.turnover.manager.media.PhotoModel

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class GalleryManager {
    companion object{
        /**
         * Bucket names placed ahead of all others in loadFolders, matched exactly and
         * case-sensitively.
         */
        private val PRIORITY_FOLDER_NAMES = arrayOf("WeiXin", "QQ_Images", "Camera", "相机", "系统相机", "Screenshots", "截屏")
    }

    val photos = MutableLiveData<ArrayList<PhotoModel>>()
    val folders = arrayListOf<PhotoFolderModel>()

    fun loadPhotos() {
        Completable.create {
            val contentResolver = TurnoverApplication.appContext.contentResolver
            val result = arrayListOf<PhotoModel>()

            contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)?.let { cursor ->
                while (cursor.moveToNext()) {
                    val data = PhotoModel(cursor, false)
                    data.data?.let {
                        // Case-insensitive suffix test, so "a.JPG" is kept while "a.webp" is
                        // dropped.
                        if (it.endsWith("jpg", true) || it.endsWith("jpeg", true) || it.endsWith("png", true) || it.endsWith("gif", true)) {
                            result.add(data)
                        }
                    }
                }
                cursor.close()
            }

            contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)?.let { cursor ->
                while (cursor.moveToNext()) {
                    val data = PhotoModel(cursor, true)
                    data.data?.let {
                        if (it.endsWith("mp4", true)) {
                            result.add(data)
                        }
                    }
                }
                cursor.close()
            }
            if(result.size >  1) {
                // Images and videos come from two separate queries, so this one sort merges them
                // newest first.
                result.sortByDescending { it.dateTaken }
            }
            // LiveData's value may only be set on the main thread, so the result is posted there.
            runMain {
                photos.value = result
                Log.e("eeeeeeeeeee", "1111111111---result")
            }
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    fun loadFolders(): List<PhotoFolderModel> {

        // A non-empty list means grouping already ran; it is not rebuilt when photos later change.
        if (folders.size == 0) {
            val photoList = photos.value
            if (!photoList.isNullOrEmpty()) {
                val priorityFolders = arrayListOf<PhotoFolderModel>()
                val normalFolders = arrayListOf<PhotoFolderModel>()
                val folderMap = hashMapOf<String, PhotoFolderModel>()
                photoList.forEach {
                    // Items without a bucket id belong to no folder and are skipped.
                    val bucketId = it.bucketId ?: return@forEach
                    var folder = folderMap[bucketId]
                    if (folder == null) {
                        // Each folder is built from the first item met in its bucket, which in the
                        // list from loadPhotos is its newest.
                        folder = PhotoFolderModel(it)
                        if (PRIORITY_FOLDER_NAMES.contains(folder.displayName)) {
                            priorityFolders.add(folder)
                        } else {
                            normalFolders.add(folder)
                        }
                        folderMap[bucketId] = folder
                    }

                    if (it.isVideo) {
                        folder.videoCount++
                    } else {
                        folder.imageCount++
                    }
                }

                if (normalFolders.size > 1) {//按照名称排序
                    // Upper-casing makes the order case-insensitive; a folder with a null name
                    // sorts first.
                    normalFolders.sortBy { it.displayName?.toUpperCase() }
                }

                if (priorityFolders.isNotEmpty()) {
                    // Priority folders keep the order their buckets first appear in the
                    // newest-first list, not the array's order.
                    folders.addAll(priorityFolders)
                }

                if (normalFolders.isNotEmpty()) {
                    folders.addAll(normalFolders)
                }
            }
        }

        return folders
    }

}
