/*
 * Builds one preview fragment per PhotoModel item, choosing the fragment type by media kind and
 * handing the item over as JSON.
 */
package com.velrito.turnover.ui.gallery

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.manager.media.PhotoModel
import com.velrito.turnover.ui.basic.BaseFragmentAdapter

class GalleryPreviewAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    BaseFragmentAdapter<PhotoModel>(fragmentManager, lifecycle) {

    override fun createFragment(position: Int): Fragment {
        val item = getItem(position)
        // Videos and images get different fragment classes, each given its own item serialized by
        // toJson.
        return if (item.isVideo) {
            GalleryPreviewVideoFragment.newInstance(item.toJson())
        } else {
            GalleryPreviewImageFragment.newInstance(item.toJson())
        }
    }
}
