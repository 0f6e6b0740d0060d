/*
 * Shows a grid of past chat media split by date headers, from one list of mixed items where every
 * String becomes a header row and anything else becomes a thumbnail cell. getItemViewType picks
 * the type from the item itself, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the holder back by the same test. Thumbnail cells accept three model
 * kinds and turn a play badge on or off. Taps report the adapter position through clickItem.
 */
package com.velrito.turnover.ui.chat.group_setting.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImageForGrid
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.manager.media.NetMediaModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseAdapter

/**
 * clickItem gets the adapter position, which also counts header rows, so a caller mapping it back
 * must index the same mixed list.
 */
class GroupHistoryMediaAdapter(
    var clickItem: ((Int) -> Unit)? = null
) :
    BaseAdapter<Any, RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_DATE = 0
        private const val VIEW_TYPE_ENTITY = 1
    }

    /**
     * Any String, even an empty one, counts as a date header; every other item, including
     * unrecognised types, gets the thumbnail layout.
     */
    override fun getItemViewType(position: Int) =
        if (getItem(position) is String) VIEW_TYPE_DATE else VIEW_TYPE_ENTITY

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_DATE) {
            HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_chat_history_for_and_video_header,
                    parent,
                    false
                )
            )
        } else {
            ImageOrVideoViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.item_chat_history_for_and_video_image_or_video,
                        parent,
                        false
                    )
            )
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is worked out again from the item rather than read from the holder, so the
        // casts depend on the item at this position still being the kind it was when the holder
        // was made.
        if (getItemViewType(position) == VIEW_TYPE_DATE) {
            (holder as HeaderViewHolder).bind(getItem(position) as String)
        } else {
            (holder as ImageOrVideoViewHolder).bind(getItem(position))
        }
    }

    inner class ImageOrVideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.image)
        val play: ImageView = itemView.findViewById(R.id.play)

        init {
            image.setOnClickListener {
                // adapterPosition is -1 while the row is being removed or not yet laid out; such
                // taps are dropped.
                if (adapterPosition == -1) return@setOnClickListener
                clickItem?.invoke(adapterPosition)
            }
        }

        /**
         * For MessageModel, type 1 loads the image cell URI without a badge and type 2 loads the
         * video cell URI with one. Any other type, or any other entity class, changes neither
         * view, so a recycled holder keeps its previous picture and badge.
         */
        fun bind(entity: Any) {
            if (entity is MessageModel) {
                if (entity.type == 1) {
                    play.visibility = View.GONE
                    image.loadImageForGrid(entity.media.image.cellUri)
                } else if (entity.type == 2) {
                    play.visibility = View.VISIBLE
                    image.loadImageForGrid(entity.media.video.cellUri)
                }

            } else if (entity is MediaModel) {
                play.visibility = View.GONE
                image.loadImageForGrid(entity.filePath)
            } else if (entity is NetMediaModel) {
                // Types 1 and 2 both show the image field with no badge, while any other type
                // shows the video field with the badge. For example, type 3 gives a video
                // thumbnail with a play icon.
                if (entity.type == 1 || entity.type == 2) {
                    image.loadImageForGrid(entity.image)
                    play.visibility = View.GONE
                } else {
                    image.loadImageForGrid(entity.video)
                    play.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Writes the header string unchanged into the time view and needs no adapter state, so it is a
     * nested class rather than an inner one.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val time: TextView = itemView.findViewById(R.id.time)
        fun bind(item: String) {
            time.text = item
        }
    }
}
