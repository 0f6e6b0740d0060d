/*
 * Holds the state of the gallery picker. It reads the selection limits from intent extras through
 * prepareIntent, loads media through GalleryManager, and keeps the list of selected items. Callers
 * fill the extras with fillIntent, and prepareIntent must run before the limits take effect. Until
 * then the fields keep the same defaults fillIntent uses. select, unSelect and clear change
 * selectedPhotos in place and then republish that same list instance through selects. canSelect
 * decides whether an item may be added under the size, duration, count and mixing rules.
 */
package com.velrito.turnover.ui.gallery

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.velrito.turnover.common.extension.getBooleanOrIntent
import com.velrito.turnover.common.extension.getIntOrIntent
import com.velrito.turnover.manager.media.PhotoFolderModel
import com.velrito.turnover.manager.media.PhotoModel

class GalleryViewModel(val state: SavedStateHandle) : ViewModel() {

    companion object {
        //参数集合
        private const val TAG_MAX_IMAGE = "TAG_MAX_IMAGE"
        private const val TAG_MAX_VIDEO = "TAG_MAX_VIDEO"
        private const val TAG_INDEPENDENT = "TAG_INDEPENDENT"
        private const val TAG_REQUEST_CODE = "TAG_REQUEST_CODE"
        private const val TAG_VIDEO_ENABLE = "TAG_VIDEO_ENABLE"
        private const val TAG_MAX_SIZE = "TAG_MAX_SIZE"

        /**
         * Writes the six extras under the keys prepareIntent reads. The defaults are 9 images, 1
         * video and a maxSize of 10 * 1024 * 1024 = 10485760. requestCode has no default.
         */
        fun fillIntent(intent:Intent,requestCode:Int,maxImage: Int = 9, maxVideo: Int = 1,independent: Boolean = true, videoEnable: Boolean = true, maxSize: Int = 10 * 1024 * 1024){
            intent.putExtra(TAG_MAX_IMAGE,maxImage)
            intent.putExtra(TAG_MAX_VIDEO,maxVideo)
            intent.putExtra(TAG_INDEPENDENT,independent)
            intent.putExtra(TAG_REQUEST_CODE,requestCode)
            intent.putExtra(TAG_VIDEO_ENABLE,videoEnable)
            intent.putExtra(TAG_MAX_SIZE,maxSize)
        }
    }

    /**
     * These defaults hold until prepareIntent overwrites them.
     */
    var maxImage = 9
    var maxVideo = 1
    var independent = true
    var requestCode = -1
    var videoEnable = true
    var maxSize = 10 * 1024 * 1024


    val manager = GalleryManager()

    /**
     * Backing value for maxSelectCount; it starts at 9.
     */
    private var maxSelectedCount = 9

    //储存所有已选中图片
    val selectedPhotos: ArrayList<PhotoModel> = arrayListOf()

    //当前展示图片
    var currentPhotos = MediatorLiveData<ArrayList<PhotoModel>>()

    private val selectsLiveData = MutableLiveData<ArrayList<PhotoModel>>()
    /**
     * This exposes the selection as read-only, but it is the same mutable list as selectedPhotos.
     */
    val selects: LiveData<ArrayList<PhotoModel>> get() = selectsLiveData

    var isOrigin = MutableLiveData<Boolean>()

    fun prepareIntent(intent: Intent){
        // Each value is fetched through getIntOrIntent or getBooleanOrIntent with the saved state,
        // the key and the intent.
        maxImage = getIntOrIntent(state, TAG_MAX_IMAGE,intent)
        maxVideo = getIntOrIntent(state, TAG_MAX_VIDEO,intent)
        independent = getBooleanOrIntent(state, TAG_INDEPENDENT,intent)
        requestCode = getIntOrIntent(state, TAG_REQUEST_CODE,intent)
        videoEnable = getBooleanOrIntent(state, TAG_VIDEO_ENABLE,intent)
        maxSize = getIntOrIntent(state, TAG_MAX_SIZE, intent)
    }

    /**
     * Triggers a load and returns the manager's LiveData at once, so results arrive through that
     * LiveData rather than the return value.
     */
    fun getPhotos(): LiveData<ArrayList<PhotoModel>> {
        updatePhotos()
        return manager.photos
    }

    /**
     * Filters whatever photos are already loaded and returns an empty list if none are. The result
     * is also published to currentPhotos.
     */
    fun getPhotos(bucketId: String): ArrayList<PhotoModel> {
        val photos = arrayListOf<PhotoModel>()
        for (photo in manager.photos.value ?: arrayListOf()) {
            if (bucketId == photo.bucketId) {
                photos.add(photo)
            }
        }
        currentPhotos.value = photos
        return photos
    }

    fun updatePhotos() {
        manager.loadPhotos()
    }

    /**
     * Toggles an item. An already-selected item passes canSelect and is removed. A new item is
     * added only if canSelect allows it. Returns true when the selection changed. For example,
     * with maxImage 9 and nine images selected, a tenth image returns false and nothing is
     * published.
     */
    fun select(photo: PhotoModel): Boolean {
        var changed = false
        if (canSelect(photo)) {
            if (has(photo)) {
                if (!selectedPhotos.remove(photo)) {
                    return false
                }
                selectsLiveData.value = selectedPhotos
            } else {
                selectedPhotos.add(photo)
                selectsLiveData.value = selectedPhotos
            }
            changed = true
        }
        return changed
    }

    fun unSelect(photo: PhotoModel) {
        // Publishes only when the item was actually in the list.
        if (selectedPhotos.remove(photo)) {
            selectsLiveData.value = selectedPhotos
        }
    }

    fun clear() {
        selectedPhotos.clear()
        selectsLiveData.value = selectedPhotos
    }

    fun has(photo: PhotoModel) = selectedPhotos.contains(photo)

    fun canSelect(model: PhotoModel): Boolean {
        // A selected item always passes, so select can still remove it even when the limits are
        // full.
        if (has(model)) {
            return true
        }

        // Videos with a duration above 16 * 1000 = 16000 are rejected whatever else is selected.
        if (model.isVideo && model.duration > 16 * 1000) {
            return false
        }
        // A maxSize of -1 turns the image size check off; videos are never size-checked here.
        if (!model.isVideo && maxSize != -1 && model.size > maxSize) {
            return false
        }

        // In independent mode images and videos cannot be mixed. With one video selected, every
        // new image is rejected even if no image limit is reached.
        if (independent) {
            if (model.isVideo) {
                if (hasImages() || videoCount() >= maxVideo) {
                    return false
                }
            } else {
                if (hasVideos() || imageCount() >= maxImage) {
                    return false
                }
            }
        } else {
            if (model.isVideo) {
                if (videoCount() >= maxVideo) {
                    return false
                }
            } else {
                if (imageCount() >= maxImage) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * The four helpers below each scan the whole selection on every call.
     */
    fun videoCount():Int {
        var count = 0
        selectedPhotos.forEach {
            if(it.isVideo) count++
        }
        return count
    }
    fun imageCount():Int {
        var count = 0
        selectedPhotos.forEach {
            if(!it.isVideo) count++
        }
        return count
    }

    fun hasVideos():Boolean{
        selectedPhotos.forEach {
            if(it.isVideo) return true
        }
        return false
    }
    fun hasImages():Boolean{
        selectedPhotos.forEach {
            if(!it.isVideo) return true
        }
        return false
    }

    /**
     * Returns -1 when the item is not selected.
     */
    fun index(photo: PhotoModel): Int {
        return selectedPhotos.indexOf(photo)
    }

    var maxSelectCount: Int
        get() = maxSelectedCount
        set(maxSelectedCount) {
            this.maxSelectedCount = maxSelectedCount
        }

    /**
     * Yields the first item in selection order, or null when nothing is selected.
     */
    val singleSelectedPhoto: PhotoModel? get() = if (selectedPhotos.isNotEmpty()) selectedPhotos[0] else null

    fun getFolders(): List<PhotoFolderModel> = manager.loadFolders()

}
