/*
 * Adapter for the preview's bottom strip of PhotoModel thumbnails, highlighting the one whose id
 * equals selectId. A click only reports the item to clickItem. The highlight moves only when the
 * caller then calls checkSelect, which rebinds every row.
 */
package com.velrito.turnover.ui.gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.gone
import com.velrito.turnover.common.extension.loadImageWithThumb
import com.velrito.turnover.common.extension.visible
import com.velrito.turnover.manager.media.PhotoModel
import com.velrito.turnover.ui.basic.BaseAdapter

class GalleryPreviewBottomAdapter(val clickItem: ((PhotoModel) -> Unit)? = null) :
    BaseAdapter<PhotoModel, GalleryPreviewBottomAdapter.GalleryPreviewBottomViewHolder>() {

    inner class GalleryPreviewBottomViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {

        val ivImage: ImageView = view.findViewById(R.id.iv_image)
        val ivPlay: ImageView = view.findViewById(R.id.iv_play)

        fun bind(model: PhotoModel) {
            // isSelected drives the highlight. With the initial -1, no row is selected unless an
            // item's id is -1.
            ivImage.isSelected = model.id == selectId
            // Holders are reused, so the play icon must be hidden explicitly for non-video items.
            if (model.isVideo) {
                ivPlay?.visible()
            } else {
                ivPlay?.gone()
            }
            model.data?.let {
                ivImage.loadImageWithThumb(it)
            }
            ivImage.setOnClickListener {
                clickItem?.invoke(model)
            }
        }
    }

    var selectId: Long = -1

    /**
     * notifyDataSetChanged rebinds all rows, so the previously selected row also loses its
     * highlight.
     */
    fun checkSelect(model: PhotoModel) {
        selectId = model.id
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryPreviewBottomViewHolder {
        return GalleryPreviewBottomViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.adapter_gallery_preview_bottom,
                    parent,
                    false
                )
        )
    }

    override fun onBindViewHolder(holder: GalleryPreviewBottomViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
}
