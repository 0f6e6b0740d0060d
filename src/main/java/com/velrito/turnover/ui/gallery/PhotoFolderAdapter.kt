/*
 * Shows photo folders as RecyclerView rows inflated from item_list_photo_folder, each with a
 * thumbnail loaded from the folder's data and a label made of the name plus the combined image and
 * video count. A tap on a row passes that row's folder to the optional clicking callback.
 */
package com.velrito.turnover.ui.gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImageForGrid
import com.velrito.turnover.manager.media.PhotoFolderModel
import com.velrito.turnover.ui.basic.BaseAdapter

class PhotoFolderAdapter(var clicking: ((PhotoFolderModel) -> Unit)? = null) : BaseAdapter<PhotoFolderModel, PhotoFolderAdapter.FolderHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_photo_folder, parent, false)
        return FolderHolder(view)
    }

    override fun onBindViewHolder(holder: FolderHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class FolderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView = itemView.findViewById(R.id.photo)
        private val name: TextView = itemView.findViewById(R.id.name)

        init {
            itemView.setOnClickListener {
                // A holder whose row was removed or is not laid out yet reports NO_POSITION, and
                // returning here stops getItem from being called with -1.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                clicking?.invoke(getItem(adapterPosition))
            }
        }

        fun bind(folder: PhotoFolderModel) {
            image.loadImageForGrid(folder.data)
            // Images and videos are added before the string is built, so a folder named Camera
            // with 5 images and 2 videos shows Camera (7).
            name.text = folder.displayName + " (" + (folder.imageCount + folder.videoCount) + ")"
        }
    }
}
