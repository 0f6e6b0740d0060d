/*
 * Shows a list of the user's own message records and picks which media widgets each row shows from
 * the message type. Taps go to a map screen, a file screen or the click callbacks passed in. Each
 * row's holder first hides every type-specific view and then turns on only the ones its type
 * needs, so recycled rows carry nothing over. Click listeners are set once when a holder is
 * created. They look the item up again by adapterPosition, so they always act on the row's current
 * message.
 */
package com.velrito.turnover.ui.chat.record

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.chat.ChatFileActivity
import com.velrito.turnover.ui.map.MapTargetActivity

class MyMessageRecordAdapter(context: Context,clickMessage: (MessageModel, Int) -> Unit
                             , longClick: (MessageModel) -> Unit):
        MyCollectionBaseAdapter<MessageModel>(context,clickMessage, longClick) {
    /**
     * One holder class serves every message type; it adds only the map preview to the views
     * inherited from ViewHolderOfMessage.
     */
    inner class MsgViewHolderOfMessage(view: View):ViewHolderOfMessage(view){
        private val map = view.findViewById<ImageView>(R.id.iv_map)

        // Message types: 1 image, 2 video, 3 audio, 4 location, 8 image group, 11 file
        override fun bind(messageModel: MessageModel) {
            super.bind(messageModel)
            // content() only ever makes the map visible, so hiding it here keeps a recycled
            // location row from showing a stale map on another type.
            map.visibility = View.GONE

            // Hides every media view, then handles location (type 4) alone: it loads the map
            // thumbnail and returns true so bind stops there.
            fun content(): Boolean{
                content.visibility = View.GONE
                videoOrImage.visibility = View.GONE
                audio.visibility = View.GONE
                videoPlay.visibility = View.GONE
                imageGroup.visibility = View.GONE
                when(messageModel.type){
                    4 -> {
                        map.visibility = View.VISIBLE

                        map.loadImage(messageModel.media.location.cellUri)
                        return true
                    }
                    else -> return false
                }
            }
            // For a type 4 message bind ends here, leaving the map as the row's only media view.
            if (content())return
            // A null or empty content skips both the text and the file card. For type 11 the
            // content only decides whether the file card appears, and the text view stays hidden.
            if(!messageModel.content.isNullOrEmpty()){
                if (messageModel.type != 11) {
                    content.text = messageModel.content
                    content.visibility = View.VISIBLE
                } else {
                    fileLayout?.visibility = View.VISIBLE
                    val file = messageModel.media.file
                    val pic: Int
                    // Extensions match without regard to case: "PDF" and "pdf" both give the pdf
                    // icon, while "zip" falls through to the unknown icon.
                    pic = if (file.ext.equals("xls", true) || file.ext.equals("xlsx", true)) {
                        R.drawable.svg_chat_msg_file_excel
                    } else if (file.ext.equals("doc", true) || file.ext.equals("docx", true)) {
                        R.drawable.svg_chat_msg_file_word
                    } else if (file.ext.equals("ppt", true) || file.ext.equals("pptx", true)) {
                        R.drawable.svg_chat_msg_file_ppt
                    } else if (file.ext.equals("pdf", true)) {
                        R.drawable.svg_chat_msg_file_pdf
                    } else if (file.ext.equals("txt", true)) {
                        R.drawable.svg_chat_msg_file_txt
                    } else {
                        R.drawable.svg_chat_msg_file_unknown
                    }
                    fileLayout?.findViewById<ImageView>(R.id.icon)?.setImageResource(pic)
                    fileLayout?.findViewById<TextView>(R.id.title)?.text = file.title
                    fileLayout?.findViewById<TextView>(R.id.size)?.text = file.size
                    content.visibility = View.GONE
                }
            }

            // The audio player is set up, and its click listener replaced, on every bind, so it
            // always plays the message now bound.
            audio.visibility = if (messageModel.type == 3) {
                audioPlay.setup(messageModel, true)
                audioPlay.setOnClickListener {
                    audioPlay.startOrPause()
                }
                View.VISIBLE
            } else {
                View.GONE
            }

            // Image (1), video (2) and image group (8) messages share the videoOrImage container.
            if(messageModel.type == 2
                || messageModel.type == 1
                || messageModel.type == 8) {

                // A video loads its own thumbnail and shows the play overlay; images and groups
                // load the image thumbnail with no overlay.
                videoPlay.visibility = if (messageModel.type == 2) {
                    image.loadImage(messageModel.media.video.cellUri)
                    View.VISIBLE
                } else {
                    image.loadImage(messageModel.media.image.cellUri)
                    View.GONE
                }

                // For a group the single image is hidden and a count label is shown, e.g. three
                // images give "3" plus the suffix.
                val f = if (messageModel.type == 8) {
                    imageGroup.forImageGroup(messageModel)
                    imageNum.visibility = View.VISIBLE
                    imageNum.text = messageModel.media.imageGroup.images.size.toString() + "张"
                    image.visibility = View.GONE
                    View.VISIBLE
                } else {
                    View.GONE
                }
                imageGroup.visibility = f

                videoOrImage.visibility = View.VISIBLE
            } else {
                videoOrImage.visibility = View.GONE
            }
        }

        init {
            map.setOnClickListener {
                // A negative adapterPosition means the holder is no longer tied to a row, so the
                // tap is ignored rather than calling getItem with it.
                if (adapterPosition < 0) return@setOnClickListener
                val messageModel = getItem(adapterPosition)
                when (messageModel.type) {
                    4 -> {
                        MapTargetActivity.launch(
                                view.context,
                                messageModel.content,
                                messageModel.media.location.latitude,
                                messageModel.media.location.longitude,
                                messageModel.id)
                    }
                    else -> {
                    }
                }
            }
            image.setOnClickListener {
                if (adapterPosition < 0) return@setOnClickListener
                val messageModel = getItem(adapterPosition)
                // A single image always reports index 0; a group tap below passes the index of the
                // tapped image instead.
                clickMessage(messageModel,0)
            }
            imageGroup.clickingImage { _, i ->
                if (adapterPosition < 0) return@clickingImage
                val messageModel = getItem(adapterPosition)
                clickMessage(messageModel, i)
            }
            // A tap on the whole row only acts on file messages (type 11), opening the file
            // screen; other types ignore it.
            itemView.setOnClickListener {

                    if(adapterPosition < 0){
                        return@setOnClickListener
                    }
                val messageModel = getItem(adapterPosition)
                when (messageModel.type) {
                    11 -> {
                        ChatFileActivity.launch(it.context, messageModel)
                    }
                    else -> {
                    }
                }

            }
        }
    }



    /**
     * The message type is used as the view type, so recycled holders are pooled by type even
     * though every type inflates the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    override fun createViewHolderFromChild(parent: ViewGroup, viewType: Int): ViewHolder {
        return MsgViewHolderOfMessage(LayoutInflater.from(parent.context).inflate(R.layout.item_my_collection_of_message, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
}
