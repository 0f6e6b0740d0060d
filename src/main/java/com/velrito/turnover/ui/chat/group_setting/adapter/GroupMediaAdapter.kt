/*
 * Shows a mixed list in which String items become date header rows and every other item uses the
 * image-or-video row layout. getItemViewType picks the type from each item's runtime class.
 * onCreateViewHolder inflates the matching layout for that type, and onBindViewHolder casts both
 * holder and item back along the same split, so all three methods must agree on it.
 */
package com.velrito.turnover.ui.chat.group_setting.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.chat.group_setting.GroupMediaActivity

class GroupMediaAdapter(var activity: GroupMediaActivity) :
    BaseAdapter<Any, RecyclerView.ViewHolder>() {
    companion object {
        /**
         * These two values only need to differ from each other; nothing else reads them outside
         * this adapter.
         */
        private const val VIEW_TYPE_DATE = 0
        private const val VIEW_TYPE_ENTITY = 1
    }

    override fun getItemViewType(position: Int): Int {
        // Any String, even an empty one, counts as a header, so a list like ["Today", media]
        // yields types 0 then 1.
        return if (getItem(position) is String) VIEW_TYPE_DATE else VIEW_TYPE_ENTITY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_DATE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_chat_history_for_and_video_header, parent, false)
                HeaderViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_chat_history_for_and_video_image_or_video, parent, false)
                ImageOrVideoViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is worked out again from the current item, so each cast holds only while the
        // item at this position is the kind the holder was created for.
        when (getItemViewType(position)) {
            VIEW_TYPE_DATE -> (holder as HeaderViewHolder).bind(getItem(position) as String)
            else -> (holder as ImageOrVideoViewHolder).bind(getItem(position)!!)
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val time: TextView = itemView.findViewById(R.id.time)

        fun bind(item: String) {
            time.text = item
        }
    }

    inner class ImageOrVideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This id comes from the com.velrito.push R class, not from this module's R.
         */
        val image: ImageView = itemView.findViewById(com.velrito.push.R.id.image)
        val play: ImageView = itemView.findViewById(R.id.play)

        init {
            image.setOnClickListener {
                // -1 is RecyclerView.NO_POSITION, so the handler stops when the holder is no
                // longer tied to an adapter position.
                if (adapterPosition == -1) {
                    return@setOnClickListener
                }
            }
        }

        fun bind(entity: Any) {
        }
    }
}
