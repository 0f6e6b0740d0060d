/*
 * Supplies the shared base for a list adapter whose subclasses choose the row layouts and holders
 * through createViewHolderFromChild, which onCreateViewHolder simply forwards to. The base
 * ViewHolder looks up the sender avatar, name and time views. Its bind shows the send time, fills
 * the avatar and name from the sender, and hides the file layout. A long press on any row reports
 * the item at that holder's current position through longClick. The message, combine and circle
 * holders only add further view lookups on top of the base one.
 */
package com.velrito.turnover.ui.chat.record

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toMomentTime
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.ImageGridLayout
import com.velrito.turnover.widget.ImageGroupLayout
import com.velrito.turnover.widget.LinkAndEmojiTextView
import com.velrito.turnover.widget.chat.ChatAudioPlayView

abstract class MyCollectionBaseAdapter<T>(
    context: Context,
    val clickMessage: (MessageModel, Int) -> Unit,
    val longClick: (T) -> Unit,
) : BaseAdapter<T, MyCollectionBaseAdapter<T>.ViewHolder>() {
    /**
     * Every holder must be this adapter's ViewHolder or one of its subclasses, as the generic type
     * requires.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return createViewHolderFromChild(parent, viewType)
    }
    /**
     * Declared inner so the long-press listener can reach the adapter's getItem and longClick.
     */
    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
        val time: TextView = itemView.findViewById(R.id.time)
        /**
         * Nullable because a row layout may lack file_layout, in which case findViewById gives
         * null.
         */
        val fileLayout: ViewGroup? = itemView.findViewById(R.id.file_layout)

        init {
            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    // A negative adapterPosition means the holder has no current item, so the
                    // press is consumed without a callback.
                    if (adapterPosition < 0) return true
                    longClick(getItem(adapterPosition))
                    return true
                }

            })


        }


        open fun bind(messageModel: MessageModel) {
            val sender = messageModel.sender
            time.text = messageModel.sendTime.toMomentTime()
            avatar.bind(sender, name)
            // The file area starts hidden; the null-safe call skips layouts without it.
            fileLayout?.visibility = View.GONE

        }
    }



    /**
     * Subclasses map viewType to a layout and to the matching holder class.
     */
    abstract fun createViewHolderFromChild(parent: ViewGroup, viewType: Int): ViewHolder

    open inner class ViewHolderOfMessage(itemView: View) : ViewHolder(itemView) {
        val content: LinkAndEmojiTextView = itemView.findViewById(R.id.content)
        val audio: ViewGroup = itemView.findViewById(R.id.audio)
        val videoOrImage: ViewGroup = itemView.findViewById(R.id.video_or_image)
        val audioPlay: ChatAudioPlayView = itemView.findViewById(R.id.audio_play)
        val image: ImageView = itemView.findViewById(R.id.image)
        val imageGroup: ImageGroupLayout = itemView.findViewById(R.id.image_group)
        val imageNum: TextView = itemView.findViewById(R.id.tv_image_num)
        val videoPlay: ImageView = itemView.findViewById(R.id.video_play)
    }

    open inner class ViewHolderOfCombine(itemView: View) : ViewHolder(itemView) {
        val recyclerViewMsgRecord: RecyclerView = itemView.findViewById(R.id.recycler_view_message_record)
        val imgOrGroup: ImageView = itemView.findViewById(R.id.iv_image_or_group)
        val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)

    }

    open inner class ViewHolderOfCircle(itemView: View) : ViewHolder(itemView) {
        val content: TextView = itemView.findViewById(R.id.content)
        val audio: ViewGroup = itemView.findViewById(R.id.audio)
        val video: ViewGroup = itemView.findViewById(R.id.video)
        val images: ImageGridLayout = itemView.findViewById(R.id.images)
        val audioPlay: ChatAudioPlayView = itemView.findViewById(R.id.audio_play)
        val videoCover: ImageView = itemView.findViewById(R.id.video_cover)
        val linkLayout: ViewGroup = itemView.findViewById(R.id.link_layout)
    }

    /**
     * Does nothing here.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }
}
