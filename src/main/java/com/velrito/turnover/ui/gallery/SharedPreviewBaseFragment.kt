/*
 * Hosts one item of a shared-element media preview and turns a JSON payload into a model and the
 * file paths to show. onCreate reads the JSON, its type tag, the transition name and the position,
 * taking them from saved state first and from the arguments otherwise. onViewCreated then parses
 * the JSON by that tag and fills model, path and coverPath for image or video display. Long-press
 * saving, back handling and enter/exit transitions use these fields or pass the work to the host
 * SharedPreviewActivity.
 */
package com.velrito.turnover.ui.gallery

import android.os.Bundle
import android.view.View

import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.savePhoto
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.media.MediaDownloader
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.manager.media.PhotoModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.dialog.SimplePickerDialog

/**
 * Open base class: subclasses pass their layout, set type and override onBackPressed for their own
 * preview behaviour.
 */
open class SharedPreviewBaseFragment(layoutId: Int) : BaseFragment(layoutId)  {

    /**
     * Bundle keys for arguments and saved state; the TAG_TYPE_* values are the accepted contents
     * of objType and choose the class used to parse obj.
     */
    companion object {
        const val TAG_TRANSITION_NAME = "TAG_TRANSITION_NAME"
        const val TAG_POSITION = "TAG_POSITION"
        const val TAG_OBJ_JSON = "TAG_OBJ_JSON"
        const val TAG_OBJ_TYPE = "TAG_OBJ_TYPE"

        const val TAG_TYPE_MEDIA_MODEL = "TAG_TYPE_MEDIA_MODEL"
        const val TAG_TYPE_PHOTO_MODEL = "TAG_TYPE_PHOTO_MODEL"
        const val TAG_TYPE_NET_MEDIA_MODEL = "TAG_TYPE_NET_MEDIA_MODEL"
        const val TAG_TYPE_MESSAGE_MODEL = "TAG_TYPE_MESSAGE_MODEL"
    }

    /**
     * Kept in step by onHiddenChanged so that backPressed can ignore a fragment that is not
     * visible.
     */
    var hidden: Boolean = false

    var transitionName: String = ""
    var position: Int = 0 //初始位置
    /**
     * Raw JSON of the item; objType says which model class to parse it as.
     */
    var obj: String = ""
    var objType: String = ""
    /**
     * Set by the loaders to the parsed object, or to null when parsing returns null; it keeps its
     * old value when objType matches no tag.
     */
    var model: Any? = null
    var type: Int = -1 //与 typeImage / typeVideo 比较，决定加载图片还是视频数据
    var typeImage: Int = 1
    var typeVideo: Int = 2
    /**
     * Both stay empty unless a loader matches objType and parses obj successfully.
     */
    var path: String = ""
    var coverPath: String = ""



    /**
     * Only the four inputs are saved; type, model, path and coverPath are not, so after recreation
     * the loaders must rebuild them from obj.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(TAG_TRANSITION_NAME, transitionName)
        outState.putInt(TAG_POSITION, position)
        outState.putString(TAG_OBJ_JSON, obj)
        outState.putString(TAG_OBJ_TYPE, objType)
    }


    /**
     * Saved state wins over arguments, so a recreated fragment keeps its current values even if
     * the arguments differ.
     */
    private fun getArgument(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            obj = savedInstanceState.getString(TAG_OBJ_JSON) ?: ""
            objType = savedInstanceState.getString(TAG_OBJ_TYPE) ?: ""
            transitionName = savedInstanceState.getString(TAG_TRANSITION_NAME) ?: ""
            position = savedInstanceState.getInt(TAG_POSITION)
        } else {
            obj = arguments?.getString(TAG_OBJ_JSON) ?: ""
            objType = arguments?.getString(TAG_OBJ_TYPE) ?: ""
            transitionName = arguments?.getString(TAG_TRANSITION_NAME) ?: ""
            // Missing arguments give position 0; a missing key gives 0 from getInt as well.
            position = arguments?.getInt(TAG_POSITION) ?: 0
        }
    }

    /**
     * Runs before onViewCreated, so obj and objType are ready when the loaders run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getArgument(savedInstanceState)
    }

    /**
     * type starts at -1, so a subclass must set it to typeImage or typeVideo before this call;
     * otherwise neither loader runs and path stays empty.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (type == typeImage) {
            getImageData()
        } else if(type == typeVideo){
            getVideoData()
        }
    }

    open fun onBackPressed(){

    }

    /**
     * Each branch parses obj into the class named by objType and, only on a non-null result, takes
     * the display path from getImageItemData and the cover from getCoverPath.
     */
    protected fun getImageData() {
        when (objType) {
            TAG_TYPE_MESSAGE_MODEL -> {
                val temp = obj.fromJson(MessageModel::class.java)
                model = temp
                if (temp != null) {
                    path = getImageItemData(temp)
                    coverPath = getCoverPath(temp)

                }
            }
            TAG_TYPE_PHOTO_MODEL -> {
                val temp = obj.fromJson(PhotoModel::class.java)
                model = temp
                if (temp != null) {
                    path = getImageItemData(temp)
                    coverPath = getCoverPath(temp)
                }
            }
            TAG_TYPE_NET_MEDIA_MODEL -> {
                val temp = obj.fromJson(NetMediaModel::class.java)
                model = temp
                if (temp != null) {
                    path = getImageItemData(temp)
                    coverPath = getCoverPath(temp)
                }
            }
            TAG_TYPE_MEDIA_MODEL -> {
                val temp = obj.fromJson(MediaModel::class.java)
                model = temp
                if (temp != null) {
                    path = getImageItemData(temp)
                    coverPath = getCoverPath(temp)
                }
            }
        }
    }

    /**
     * Same dispatch as getImageData, but the path comes from getVideoItemData, so the same item
     * gives its video address instead of its image.
     */
    protected fun getVideoData() {
        when (objType) {
            TAG_TYPE_MESSAGE_MODEL -> {
                val temp = obj.fromJson(MessageModel::class.java)
                model = temp
                if (temp != null) {
                    path = getVideoItemData(temp)
                    coverPath = getCoverPath(temp)

                }
            }
            TAG_TYPE_PHOTO_MODEL -> {
                val temp = obj.fromJson(PhotoModel::class.java)
                model = temp
                if (temp != null) {
                    path = getVideoItemData(temp)
                    coverPath = getCoverPath(temp)
                }
            }
            TAG_TYPE_NET_MEDIA_MODEL -> {
                val temp = obj.fromJson(NetMediaModel::class.java)
                model = temp
                if (temp != null) {
                    path = getVideoItemData(temp)
                    coverPath = getCoverPath(temp)
                }
            }
            TAG_TYPE_MEDIA_MODEL -> {
                val temp = obj.fromJson(MediaModel::class.java)
                model = temp
                if (temp != null) {
                    path = getVideoItemData(temp)
                    coverPath = getCoverPath(temp)
                }
            }
        }
    }

    /*长按保存的弹窗*/
    protected fun onLongSave(){
        // With no parsed model, no dialog is shown.
        model?.let {
            when(it){
                is NetMediaModel->{
                    requireContext().let { con ->
                        val dialog = SimplePickerDialog(con, "保存"){index->
                            when(index){
                                // Only the first picker entry (index 0) acts. On success the
                                // returned message string goes to savePhoto; on failure it is
                                // shown as a toast, with fallback text when it is null. Using
                                // context? means no toast appears if the fragment has detached by
                                // the time the callback runs.
                                0-> MediaDownloader.INSTANCE.prepareMedia(it,it.type){success, msg->
                                    if (success){
                                        msg?.savePhoto{ s, m ->
                                            context?.toast(if (s)"保存成功" else "操作失败")
                                        }
                                    }else{
                                        context?.toast(msg?:"下载图片失败")
                                    }
                                }

                            }

                        }
                        dialog.show()

                    }
                }
                is MessageModel->{
                    requireContext().let { con ->
                        SimplePickerDialog(con, "保存"){index->
                            when(index){
                                // Same flow as the network case, but the whole message is handed
                                // to prepareMessage, with no separate type.
                                0-> MediaDownloader.INSTANCE.prepareMessage(it){ success, msg->
                                    if (success) {
                                        msg?.savePhoto { s, m ->
                                            context?.toast(if (s) "保存成功" else "操作失败")
                                        }
                                    } else {
                                        context?.toast(msg?:"下载失败")
                                    }
                                }
                            }

                        }.show()
                    }
                }
                is MediaModel->{
                    requireContext().let { con ->
                        val dialog = SimplePickerDialog(con, "保存"){index->
                            when(index){
                                // Local media skips downloading and saves whatever path the
                                // loaders stored, image or video.
                                0->path.savePhoto{ s, m ->
                                    context?.toast(if (s)"保存成功" else "操作失败")
                                }

                            }
                        }
                        dialog.show()
                    }
                }
                is PhotoModel->{

                }
            }
        }
    }


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.hidden = hidden
    }

    /**
     * Forwards to onBackPressed only when the fragment is both shown and resumed, so a hidden or
     * paused page in the host ignores back.
     */
    fun backPressed() {
        if (!hidden && isResumed) {
            onBackPressed()
        }
    }

    /**
     * Returns false without animating when the host is not a SharedPreviewActivity; otherwise it
     * returns the host's result.
     */
    fun startEnter(view: View, complete: (() -> Unit)? = null) : Boolean {
        return if (activity is SharedPreviewActivity) {
            (activity as SharedPreviewActivity).startEnter(view, complete)!!
        } else false
    }

    /**
     * Does nothing outside a SharedPreviewActivity.
     */
    fun startExit(view: View) {
        if (activity is SharedPreviewActivity) {
            (activity as SharedPreviewActivity).startExit(view)
        }
    }

    /*不同类型获取图片数据*/
    protected fun getImageItemData(item: Any): String {
        // Unknown item classes give an empty path rather than failing.
        return when (item) {
            is MediaModel -> item.filePath
            is NetMediaModel -> {
                // Type 2 uses image unchanged; any other type appends "_1x", so image "a" with
                // type 1 gives "a_1x", and a null image gives "".
                if (item.type == 2) item.image?:"" else item.image?.let { "${it}_1x" }?:""
            }
            is MessageModel -> item.media.image.originUri?:""
            is PhotoModel -> item.data?:""
            else -> ""
        }
    }

    /*不同类型获取视频数据*/
    private fun getVideoItemData(item: Any): String {
        // Same class dispatch as getImageItemData; MediaModel and PhotoModel return the same field
        // for both image and video.
        return when (item) {
            is MediaModel -> item.filePath
            is NetMediaModel -> item.video?:""
            is MessageModel -> item.media.video.playUri?:""
            is PhotoModel ->  item.data?:""
            else -> ""
        }
    }

    /*不同类型获取封面*/
    protected fun getCoverPath(item: Any) : String {
        // PhotoModel falls to the else branch, so its cover is always empty.
        return when(item){
            is MediaModel -> item.coverPath
            is NetMediaModel -> {
                // Same as getImageItemData but with "_2x", so image "a" with type 1 gives cover
                // "a_2x", while type 2 gives "a" for both path and cover.
                if (item.type == 2) item.image?:"" else item.image?.let { "${it}_2x" }?:""
            }
            is MessageModel -> {
                // Type 1 takes the image thumbnail; every other type takes the video thumbnail.
                if (item.type == 1) {
                    item.media.image.cellUri?:""
                } else {
                    item.media.video.cellUri?:""
                }
            }
            else -> ""
        }
    }


}
