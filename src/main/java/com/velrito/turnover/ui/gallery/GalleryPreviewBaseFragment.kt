/*
 * Base fragment for gallery preview pages. In onCreate it takes a JSON-encoded PhotoModel from the
 * arguments and stores it in the view model's SavedStateHandle. It then parses the model back from
 * that handle and fills path and coverPath through the type-specific helpers. Subclasses supply
 * the layout and read viewModel, model, path and coverPath afterwards. type must be set before
 * onCreate runs for the paths to be filled.
 */
package com.velrito.turnover.ui.gallery

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.lifecycle.SavedStateViewModelFactory
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.viewModels
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.manager.media.PhotoModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseFragment

open class GalleryPreviewBaseFragment(@LayoutRes layoutId: Int) : BaseFragment(layoutId) {

    /**
     * The two values accepted for type, and the argument key under which the model's JSON string
     * is passed.
     */
    companion object {
        const val TAG_TYPE_IMAGE = 1
        const val TAG_TYPE_VIDEO = 2
        const val TAG_MODEL = "TAG_MODEL"
    }

    /**
     * Built with a SavedStateViewModelFactory, so its SavedStateHandle is restored together with
     * the fragment's saved state.
     */
    protected val viewModel: GalleryPreviewBaseFragmentViewModel by viewModels {
        SavedStateViewModelFactory(
            TurnoverApplication.appContext,
            this
        )
    }


    /**
     * Stays -1 unless it is set before onCreate. Any value other than the two tag constants leaves
     * path and coverPath empty.
     */
    var type = -1
    var model: PhotoModel? = null
    var path = ""
    var coverPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The parse below always reads from the handle, whether the string was just copied from
        // the arguments or saved by an earlier instance.
        arguments?.let { arg ->
            arg.getString(TAG_MODEL)?.let { model ->
                viewModel.state.set(TAG_MODEL, model)
            }
        }

        model = viewModel.state.get<String>(TAG_MODEL)?.fromJson(PhotoModel::class.java)

        // model is a PhotoModel, so getCoverPath falls to its else branch and coverPath ends up
        // empty here.
        when (type) {
            TAG_TYPE_IMAGE -> {
                path = getImageItemData(model)
                coverPath = getCoverPath(model)
            }
            TAG_TYPE_VIDEO -> {
                path = getVideoItemData(model)
                coverPath = getCoverPath(model)
            }
        }
    }

    /**
     * Maps each supported model type to its image location. Null fields and unknown types give an
     * empty string.
     */
    protected fun getImageItemData(item: Any?): String {
        return when (item) {
            is MediaModel -> {
                item.filePath
            }
            is NetMediaModel -> {
                item.image ?: ""
            }
            is MessageModel -> {
                item.media.image.originUri ?: ""
            }
            is PhotoModel -> {
                item.data ?: ""
            }
            else -> {
                ""
            }
        }
    }

    private fun getVideoItemData(item: Any?): String {
        return when (item) {
            is MediaModel -> {
                item.filePath
            }
            is NetMediaModel -> {
                item.video ?: ""
            }
            is MessageModel -> {
                item.media.video.playUri ?: ""
            }
            is PhotoModel -> {
                item.data ?: ""
            }
            else -> {
                ""
            }
        }
    }

    /**
     * A NetMediaModel whose type is not 2 gets a suffix, e.g. image "a.jpg" gives "a.jpg_2x". A
     * MessageModel picks the image or video cell URI by its type.
     */
    protected fun getCoverPath(item: Any?): String {
        return when (item) {
            is MediaModel -> {
                item.coverPath
            }
            is NetMediaModel -> {
                if (item.type == 2) {
                    item.image ?: ""
                } else {
                    item.image?.let { it + "_2x" } ?: ""
                }
            }
            is MessageModel -> {
                if (item.type == 1) {
                    item.media.image.cellUri ?: ""
                } else {
                    item.media.video.cellUri ?: ""
                }
            }
            else -> {
                ""
            }
        }
    }

}
