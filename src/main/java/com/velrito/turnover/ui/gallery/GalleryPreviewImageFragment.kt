/*
 * Shows one gallery item as a still image loaded from path and coverPath, and closes the parent
 * preview when the image is tapped. newInstance puts the model string in the arguments under
 * "TAG_MODEL".
 */
package com.velrito.turnover.ui.gallery

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImageWithoutPlaceHolderAndThumb
import kotlinx.android.synthetic.main.fragment_gallery_preview_image.view.*

class GalleryPreviewImageFragment : GalleryPreviewBaseFragment(R.layout.fragment_gallery_preview_image) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // type is set before super.onCreate so it already holds 1 when the base class's onCreate
        // runs.
        type = 1
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.iv_image.loadImageWithoutPlaceHolderAndThumb(path, coverPath, {
            this.view!!.iv_image
        }, {
            this.view!!.iv_image
        })

        // The safe cast means a tap does nothing when the parent is not a GalleryPreviewFragment.
        this.view!!.iv_image?.setOnClickListener {
            (parentFragment as? GalleryPreviewFragment)?.finish()
        }

    }

    companion object {
        fun newInstance(model: String): Fragment = GalleryPreviewImageFragment().apply {
            arguments = Bundle().apply {
                putString("TAG_MODEL", model)
            }
        }
    }
}
