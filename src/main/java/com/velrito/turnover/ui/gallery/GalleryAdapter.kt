/*
 * Feeds a RecyclerView whose first cell is a camera tile and whose other cells show photos or
 * videos from the adapter's PhotoModel list. getItemViewType picks the cell kind, which decides
 * both the layout and holder class in onCreateViewHolder and the cast in onBindViewHolder, so the
 * three must agree. Selection state lives in the view model: each bound cell reads its number,
 * mask and checked state from it, and a tap writes back through select before the whole list is
 * redrawn.
 */
package com.velrito.turnover.ui.gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImageWithThumb
import com.velrito.turnover.manager.media.PhotoModel
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.TurnoverTextView

class GalleryAdapter(val viewModel: GalleryViewModel, val click: (Int, String)->Unit):
    BaseAdapter<PhotoModel, RecyclerView.ViewHolder>() {

    private val tagNormal = 1
    /**
     * View-type id for the camera tile; it must differ from tagNormal, or every cell would inflate
     * the camera layout.
     */
    private var tagCamera = 0

    inner class CameraViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layoutCamera: View = view.findViewById(R.id.layout_camera)
        fun bind(position: Int) {
            layoutCamera.setOnClickListener {
                // Camera taps report index 0, which image taps never send because image cells
                // start at position 1.
                click.invoke(0, "")
            }
        }
    }

    inner class ChatGalleryAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivImage: ImageView = view.findViewById(R.id.iv_image)
        val ivMask: TextView = view.findViewById(R.id.iv_mask)
        val ivPlay: ImageView = view.findViewById(R.id.iv_play)
        val tvSelect: TurnoverTextView = view.findViewById(R.id.tv_select)
        val tvTime: TextView = view.findViewById(R.id.tv_time)
        val layoutSelect: View = view.findViewById(R.id.layout_select)

        fun bind(position: Int) {
            val item = getItem(position)

            tvTime.visibility = if (item.isVideo) {
                // Integer division truncates, so a duration of 65432 shows as "65s".
                tvTime.text = (item.duration / 1000).toString() + "s"
                View.VISIBLE
            } else {
                View.GONE
            }
            // A selected mask marks an item that can't be picked now, and the image tap below is
            // ignored while it is set.
            ivMask.isSelected = !viewModel.canSelect(item)
            ivPlay.visibility = if (item.isVideo) View.VISIBLE else View.GONE

            tvSelect.isSelected = viewModel.has(item)
            tvSelect.visibility = View.VISIBLE
            // Shows the view model's zero-based index as a 1-based number, so index 2 shows "3".
            tvSelect.text = "${viewModel.index(item)+1}"
            layoutSelect.setOnClickListener {
                viewModel.select(item)
                // One selection can change every other cell's number and mask, so all cells are
                // rebound, not just this one.
                notifyDataSetChanged()
            }

            item.data?.let {
                // The file path doubles as the transition name, so the image can take part in a
                // shared-element transition keyed by its path.
                ViewCompat.setTransitionName(ivImage, it)
                ivImage.setOnClickListener { view ->
                    if (!ivMask.isSelected) {
                        click(position, it)
                    }
                }
                ivImage.loadImageWithThumb(it)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutId = if (viewType == tagCamera) R.layout.adapter_chat_gallery_viewholder_camera else R.layout.adapter_chat_gallery
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        // Uses the same test as the layout choice above, so each layout gets the holder whose view
        // ids it contains.
        return if (viewType == tagCamera) {
            CameraViewHolder(view)
        } else {
            ChatGalleryAdapterViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the camera tile; every later position is a media cell.
        return if (position == 0) {
            tagCamera
        } else {
            tagNormal
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(getItemViewType(position)){
            tagCamera ->{//相机
                holder as CameraViewHolder
                holder.bind(position)
            }
            tagNormal ->{//图片
                holder as ChatGalleryAdapterViewHolder
                holder.bind(position)
            }
        }
    }
}
