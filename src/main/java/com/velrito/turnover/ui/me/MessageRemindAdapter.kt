/*
 * Shows reply notifications in a RecyclerView list, one row per ReplyModel, and reports row taps
 * through the optional clickItemLayout callback. Each MessageViewHolder takes the item that
 * BaseAdapter's getItem returns and fills the sender, date, time and comment text. It then looks
 * up the replied-to target by targetId through momentManager or visionManager and fills the
 * thumbnail, play icon and content from it. The reply's type selects both the lookup path and the
 * row colours.
 */
package com.velrito.turnover.ui.me

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.common.extension.toTime
import com.velrito.turnover.manager.account.momentManager
import com.velrito.turnover.manager.account.visionManager
import com.velrito.turnover.manager.reply.ReplyModel
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TurnoverLayout

/**
 * 消息提醒适配器
 *
 * @param clickItemLayout: 点击布局
 */
class MessageRemindAdapter(val clickItemLayout: ((ReplyModel) -> Unit)? = null) :
    BaseAdapter<ReplyModel, MessageRemindAdapter.MessageViewHolder>() {

    /**
     * Every holder inflates its own copy of item_list_message_remind; the adapter supplies only
     * one view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MessageViewHolder(parent.inflate(R.layout.item_list_message_remind))

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) = holder.bind(getItem(position))

    /**
     * It is declared inner so the click listener can reach the adapter's getItem and
     * clickItemLayout.
     */
    inner class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val itemLayout: TurnoverLayout = view.findViewById(R.id.item_layout)
        private val avAvatar: AvatarView = view.findViewById(R.id.av_avatar)
        private val tvUserName: TextView = view.findViewById(R.id.tv_user_name)
        private val tvData: TextView = view.findViewById(R.id.tv_data)
        private val tvTime: TextView = view.findViewById(R.id.tv_time)
        private val tlNew: TurnoverLayout = view.findViewById(R.id.tl_new)
        private val tvComment: TextView = view.findViewById(R.id.tv_comment)
        private val ivThumbnail: ImageView = view.findViewById(R.id.iv_thumbnail)
        private val play: ImageView = view.findViewById(R.id.play)
        private val tvContent: TextView = view.findViewById(R.id.tv_content)


        // These colours are resolved once per holder and reused by every bind, so binding does no
        // resource lookups.
        private val colorBlack = ContextCompat.getColor(view.context, R.color.black)
        private val colorWhite = ContextCompat.getColor(view.context, R.color.white)
        private val colorTitle = ContextCompat.getColor(view.context, R.color.colorTitle)
        private val colorDarkGray = ContextCompat.getColor(view.context, R.color.colorDarkGray)

        init {
            // The listener is attached once, at creation. It does not capture a model; it reads
            // the item for the position that doWithPosition supplies at tap time, so a recycled
            // row reports the data it now shows.
            itemLayout.setOnClickListener {
                doWithPosition { position ->
                    val item = getItem(position)
                    clickItemLayout?.invoke(item)
                }
            }
        }
        

        fun bind(replyModel: ReplyModel) {
            // Only type 1 is treated as a moment, with a white background and black text. Every
            // other value takes the vision path, with a colorTitle background and dark gray text.
            val isMomentType = replyModel.type == 1
            itemLayout.setBackgroundColor(if (isMomentType) colorWhite else colorTitle)
            avAvatar.bind(replyModel.sender, tvUserName)
            tvUserName.setTextColor(if (isMomentType) colorBlack else colorDarkGray)
            // The same createdTime is formatted twice: "M.d" gives a month.day date such as 3.7,
            // and "HH:mm" gives a 24-hour time such as 09:05.
            tvData.text = replyModel.createdTime.toTime("M.d")
            tvTime.text = replyModel.createdTime.toTime("HH:mm")
            // With no comment, tvComment is cleared.
            replyModel.comment?.let {
                // A comment with empty content is shown as a like ("赞了我"). Otherwise its content
                // follows the "评论了我：" prefix.
                if (it.content.isEmpty()) tvComment.text = "赞了我"
                else tvComment.text = "评论了我：${it.content}"
                tvComment.setTextColor(if (isMomentType) colorBlack else colorDarkGray)
            } ?: run { tvComment.text = "" }
            // With no targetId, the thumbnail, play icon and content are reset.
            replyModel.targetId?.let {
                if (isMomentType) {
                    // A null local lookup is passed on, so fillMoment's null branch resets the
                    // row.
                    val moment = momentManager.getLocalMoment(it)
                    fillMoment(moment)
                } else {
                    val vision = visionManager.getLocalVision(it)
                    fillVision(vision)
                }
            } ?: if (isMomentType) fillMoment(null) else fillVision(null)
        }

        // The play icon is hidden only for mediaType 1; any other value shows it.
        private fun fillMoment(moment: MomentModel?) {
            if (moment == null) {
                play.visibility = View.GONE
                ivThumbnail.loadImage(null, R.color.gray)
                tvContent.text = ""
            } else {
                if (moment.mediaType == 1) {
                    play.visibility = View.GONE
                } else {
                    play.visibility = View.VISIBLE
                }
                val firstContentItem = moment.contents?.firstOrNull()
                val firstLocalItem = moment.locals?.firstOrNull()
                // This when has no else branch, so the first remote image wins over the first
                // local cover path.
                when {
                    firstContentItem != null -> ivThumbnail.loadImage(firstContentItem.image, R.color.gray)
                    firstLocalItem != null -> ivThumbnail.loadImage(firstLocalItem.coverPath, R.color.gray)
                }
                tvContent.text = moment.text
            }
            // This runs after both branches, so every moment row gets black content text.
            tvContent.setTextColor(colorBlack)
        }

        // It follows the same steps as fillMoment, with VisionModel fields and a different final
        // text colour.
        private fun fillVision(vision: VisionModel?) {
            if (vision == null) {
                play.visibility = View.GONE
                ivThumbnail.loadImage(null, R.color.gray)
                tvContent.text = ""
            } else {
                if (vision.mediaType == 1) {
                    play.visibility = View.GONE
                } else {
                    play.visibility = View.VISIBLE
                }
                val firstContentItem = vision.contents?.firstOrNull()
                val firstLocalItem = vision.locals?.firstOrNull()
                when {
                    firstContentItem != null -> ivThumbnail.loadImage(firstContentItem.image, R.color.gray)
                    firstLocalItem != null -> ivThumbnail.loadImage(firstLocalItem.coverPath, R.color.gray)
                }
                tvContent.text = vision.text
            }
            // Vision rows, including empty ones, get dark gray content text, matching the dark
            // gray user name and comment that bind sets for non-moment types.
            tvContent.setTextColor(colorDarkGray)
        }
    }
}
