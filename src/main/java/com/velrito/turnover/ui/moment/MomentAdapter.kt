/*
 * Renders a moments timeline in a RecyclerView: an account header row followed by moment rows,
 * each drawn as an image moment or a video moment. getItemViewType picks the holder from the
 * item's class and media type, and onCreateViewHolder builds the matching holder. Each holder
 * wires its listeners once in init. At click time it looks up the current item through
 * doWithPosition and getItem, then forwards it to one of the optional constructor callbacks.
 * Binding a moment fills the date and delete button, then fillContents (which subclasses extend
 * with media), then fillReplies for likes and comments. Names, reply counts and ownership come
 * from the shared account, friend and reply managers.
 */
package com.velrito.turnover.ui.moment

import android.os.Build
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.getDayField
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.gone
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.isCurrentYear
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.common.extension.getMonthField
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.screenWidth
import com.velrito.turnover.common.extension.setClickSpan
import com.velrito.turnover.common.extension.setColorSpan
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.toTime
import com.velrito.turnover.common.extension.visible
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.replyManager
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.model.isMyFriend
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.moment.LikeModel
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.ExpandableTextView
import com.velrito.turnover.widget.ImageGridLayout
import com.velrito.turnover.widget.MyLinkMovementMethod
import com.velrito.turnover.widget.TurnoverImageView

/**
 * Items are Any: the header row binds an AccountInfo and moment rows bind a MomentModel. isSelf,
 * isOtherWorld and isDetails are fixed for the adapter's lifetime and steer which icons, buttons
 * and expansion modes appear. Any callback left null makes its click a no-op.
 */
class MomentAdapter(
    val isSelf: Boolean,
    val isOtherWorld: Boolean = false,
    val isDetails: Boolean = false,
    val clickButton1: (() -> Unit)? = null,
    val clickButton2: (() -> Unit)? = null,
    val clickTurnover: (() -> Unit)? = null,
    val clickEdit: (() -> Unit)? = null,
    val clickCover: (() -> Unit)? = null,
    val clickAvatar: (() -> Unit)? = null,
    val clickReply: (() -> Unit)? = null,
    val clickDelete: ((MomentModel) -> Unit)? = null,
    val clickLike: ((MomentModel) -> Unit)? = null,
    val clickComment: ((MomentModel, CommentModel?) -> Unit)? = null,
    val longClickComment: ((MomentModel, CommentModel) -> Unit)? = null,
    val clickLocation: ((MediaModel) -> Unit)? = null,
    val clickUser: ((String) -> Unit)? = null,
    val clickMedia: ((View, MomentModel, Int) -> Unit)? = null,
    val clickItem: ((MomentModel) -> Unit)? = null
) : BaseAdapter<Any, RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_ACCOUNT = 0
        private const val VIEW_TYPE_MOMENT_IMAGE = 1
        private const val VIEW_TYPE_MOMENT_VIDEO = 2

        /**
         * Caps the names shown in a collapsed like line before a summary link replaces the rest.
         */
        private const val DEFAULT_SHOW_LIKE_COUNT = 6
        /**
         * Caps rendered comments per moment outside details mode; one more row then links to the
         * full moment.
         */
        private const val DEFAULT_SHOW_COMMENT_COUNT = 6
    }

    /**
     * Any item that is not a MomentModel, including a null item, maps to the account header type.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = getItem(position)) {
            null -> VIEW_TYPE_ACCOUNT
            // media type 3 marks a video moment
            is MomentModel -> when (item.mediaType) {
                3 -> VIEW_TYPE_MOMENT_VIDEO
                else -> VIEW_TYPE_MOMENT_IMAGE
            }
            else -> VIEW_TYPE_ACCOUNT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_MOMENT_IMAGE -> ImageTimelineHolder(parent.inflate(R.layout.item_moment_image))
            VIEW_TYPE_MOMENT_VIDEO -> VideoTimelineHolder(parent.inflate(R.layout.item_moment_video))
            else -> AccountHolder(parent.inflate(R.layout.item_moment_account))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == VIEW_TYPE_ACCOUNT) {
            (holder as AccountHolder).bind(getItem(position) as AccountInfo)
        } else {
            // The safe cast yields null at position 0 or when the row above is the header, rather
            // than throwing.
            val previousItem = if (position >= 1) getItem(position - 1) as? MomentModel else null
            (holder as MomentHolder).bind(getItem(position) as MomentModel, previousItem)
        }
    }

    /**
     * Header row showing cover, avatar, name, signature and unread reply count, with title bar
     * buttons.
     */
    inner class AccountHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val setting: ImageView = itemView.findViewById(R.id.setting)
        private val camera: ImageView = itemView.findViewById(R.id.camera)
        private val turnover: TextView = itemView.findViewById(R.id.turnover)
        private val cover: ImageView = itemView.findViewById(R.id.cover)

        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val sign: TextView = itemView.findViewById(R.id.sign)

        private val replyCount: TextView = itemView.findViewById(R.id.reply_count)
        private val empty: TextView = itemView.findViewById(R.id.empty)

        /**
         * Icons and listeners depend only on the constructor flags, so they are set once per
         * holder, not per bind.
         */
        init {
            // Shifts the title bar down by the status bar height on Android 6.0 and later, so its
            // buttons sit below the status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.findViewById<View>(R.id.title_bar).padding(top = itemView.context.statusBarHeight)
            }

            // Only the user's own page in the normal world gets the settings icon; every other
            // case shows back. Either way the click goes to clickButton1.
            setting.setImageResource(if (isSelf && !isOtherWorld) R.drawable.svg_title_setting else R.drawable.svg_title_back)
            setting.setOnClickListener { clickButton1?.invoke() }

            // Own page in the other world: camera is hidden and disabled. Otherwise own page shows
            // publish and someone else's page shows more, e.g. isSelf=false, isOtherWorld=true
            // gives the more icon wired to clickButton2.
            if (isSelf && isOtherWorld) {
                camera.isEnabled = false
                camera.gone()
            } else {
                camera.visible()
                camera.setImageResource(if (isSelf && !isOtherWorld) R.drawable.svg_title_publish else R.drawable.svg_title_more)
                camera.isEnabled = true
                camera.setOnClickListener { clickButton2?.invoke() }
            }

            turnover.setOnClickListener { clickTurnover?.invoke() }

            cover.setOnClickListener { clickCover?.invoke() }

            avatar.setOnClickListener { clickAvatar?.invoke() }
            name.setOnClickListener { clickEdit?.invoke() }
            replyCount.setOnClickListener { clickReply?.invoke() }
        }

        fun bind(info: AccountInfo) {
            cover.loadImage(info.cover, R.mipmap.ic_default_cover)
            avatar.bind(info.id, name)

            val accountSign = info.sign
            // Own page: an empty or null signature leaves the sign view's existing text untouched.
            // The reply badge counts all entries in replyManager.allReplies, e.g. 3 replies show
            // "3条新消息", and is hidden when the list is empty.
            if (isSelf) {
                if (!accountSign.isNullOrEmpty()) sign.text = accountSign
                val lastReply = replyManager.allReplies.lastOrNull()
                if (lastReply != null) {
                    replyCount.text = "${replyManager.allReplies.size}条新消息"
                    replyCount.visibility = View.VISIBLE
                } else replyCount.visibility = View.GONE
            } else {
                // Someone else's page: an edit icon is drawn after the name only for a friend, and
                // the signature is assigned even when null.
                val friend = friendManager.getFriend(info.id)
                name.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0,
                    if (friend.isMyFriend) R.drawable.svg_account_edit else 0,
                    0
                )
                sign.text = accountSign
            }

            // The empty hint shows when the header is the only row, i.e. there are no moments.
            empty.visibility = if (itemCount <= 1) View.VISIBLE else View.GONE
        }
    }

    /**
     * Base holder for moment rows; subclasses add media by overriding fillContents and must call
     * super.
     */
    open inner class MomentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val delete: TextView = itemView.findViewById(R.id.delete)

        private val day: TextView = itemView.findViewById(R.id.day)
        private val month: TextView = itemView.findViewById(R.id.month)
        private val year: TextView = itemView.findViewById(R.id.year)

        val text: ExpandableTextView = itemView.findViewById(R.id.text)

        val expand: TurnoverImageView = itemView.findViewById(R.id.expand)

        private val location: TextView = itemView.findViewById(R.id.location)

        private val time: TextView = itemView.findViewById(R.id.time)

        private val like: TextView = itemView.findViewById(R.id.like)
        private val likeCount: TextView = itemView.findViewById(R.id.like_count)
        private val comment: TextView = itemView.findViewById(R.id.comment)
        private val commentCount: TextView = itemView.findViewById(R.id.comment_count)

        private val replyLayout: ViewGroup = itemView.findViewById(R.id.reply_layout)
        private val replyDivider: View = itemView.findViewById(R.id.reply_divider)

        private val likeIcon: ImageView = itemView.findViewById(R.id.like_icon)
        val likes: TextView = itemView.findViewById(R.id.likes)
        private val commentIcon: ImageView = itemView.findViewById(R.id.comment_icon)
        private val comments: LinearLayout = itemView.findViewById(R.id.comments)

        /**
         * Listeners resolve the item at click time, so a recycled holder always acts on the moment
         * it currently shows.
         */
        init {
            itemView.setOnClickListener { doWithPosition { position -> clickItem?.invoke(getItem(position) as MomentModel) } }
            delete.setOnClickListener { doWithPosition { position -> clickDelete?.invoke(getItem(position) as MomentModel) } }
            // Clicks on a moment without a location are ignored.
            location.setOnClickListener {
                doWithPosition { position ->
                    val locationModel = (getItem(position) as MomentModel).location
                    if (locationModel != null) clickLocation?.invoke(locationModel)
                }
            }

            like.setOnClickListener { doWithPosition { position -> clickLike?.invoke(getItem(position) as MomentModel) } }
            comment.setOnClickListener { doWithPosition { position -> clickComment?.invoke(getItem(position) as MomentModel, null) } }

            // Toggles the text, then picks the icon from the new state: expandState 0 shows the
            // expand icon, anything else the collapse icon.
            expand.setOnClickListener {
                text.toggle()
                if (text.expandState == 0) expand.loadImage(null, R.drawable.svg_moment_expand)
                else expand.loadImage(null, R.drawable.svg_moment_collapse)
            }

            // Needed for the click spans set later in fillLikes to react to taps.
            likes.movementMethod = MyLinkMovementMethod.INSTANCE
        }

        /**
         * Date parts come from createdTime. The year label appears only for moments outside the
         * current year.
         */
        fun bind(moment: MomentModel, previous: MomentModel?) {
            val createdTime = moment.createdTime
            day.text = createdTime.getDayField()
            month.text = createdTime.getMonthField()
            time.text = createdTime.toTime("HH:mm")
            if (createdTime.isCurrentYear()) year.visibility = View.GONE else {
                year.text = createdTime.toTime("yyyy")
                year.visibility = View.VISIBLE
            }

            // Ownership is decided by matching the moment's user against the current account's
            // phone. The delete button is shown only for own moments.
            val isMyMoment = moment.user == accountManager.currentAccount?.phone
            delete.visibility = if (isMyMoment) View.VISIBLE else View.GONE

            fillContents(moment)

            fillReplies(moment, isMyMoment)
        }

        /**
         * The text is assigned at once, but sizing the expandable text needs the measured width.
         * That step is deferred to a pre-draw listener.
         */
        open fun fillContents(moment: MomentModel) {
            text.text = moment.text
            text.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // The listener removes itself first, so it runs once per bind and earlier
                    // binds do not pile up listeners.
                    text.viewTreeObserver.removeOnPreDrawListener(this)

                    // Details mode passes 1 and never offers the expand button. List mode passes 0
                    // and shows the button only when the text can be toggled.
                    if (isDetails) {
                        text.updateForRecyclerView(moment.text, text.measuredWidth, 1)
                        expand.visibility = View.GONE
                    } else {
                        text.updateForRecyclerView(moment.text, text.measuredWidth, 0)
                        if (text.toggleAvailable) {
                            expand.visibility = View.VISIBLE
                            if (text.expandState == 0) expand.loadImage(null, R.drawable.svg_moment_expand)
                            else expand.loadImage(null, R.drawable.svg_moment_collapse)
                        } else expand.visibility = View.GONE
                    }
                    // Returning false cancels this draw pass, so the frame is redrawn with the
                    // updated text and button.
                    return false
                }
            })
            text.visibility = if (moment.text.isEmpty()) View.GONE else View.VISIBLE

            location.text = moment.location?.note
            location.visibility = if (moment.location == null) View.GONE else View.VISIBLE

            // When likes is null the text becomes "null", but the next line hides the view in that
            // case; comment counts follow the same pattern.
            likeCount.text = moment.likes?.size.toString()
            likeCount.visibility = if (moment.likes.isNullOrEmpty()) View.GONE else View.VISIBLE
            commentCount.text = moment.comments?.size.toString()
            commentCount.visibility = if (moment.comments.isNullOrEmpty()) View.GONE else View.VISIBLE

            // The label and icon both follow moment.liked.
            val likeImageResource = if (moment.liked) {
                like.text = "已赞"
                R.drawable.svg_moment_liked
            } else {
                like.text = "点赞"
                R.drawable.svg_moment_like
            }
            like.setCompoundDrawablesRelativeWithIntrinsicBounds(likeImageResource, 0, 0, 0)
        }

        /**
         * Holders are recycled, so the like text and comment views are cleared before refilling.
         */
        private fun fillReplies(moment: MomentModel, isMyMoment: Boolean) {
            likes.text = null
            val likesList = moment.likes
            val fillLikes = !likesList.isNullOrEmpty()
            if (fillLikes) fillLikes(likesList!!) else {
                likeIcon.visibility = View.GONE
                likes.visibility = View.GONE
            }

            comments.removeAllViews()
            val commentsList = moment.comments
            val fillComments = !commentsList.isNullOrEmpty()
            if (fillComments) fillComments(moment, commentsList!!, !isMyMoment) else {
                commentIcon.visibility = View.GONE
                comments.visibility = View.GONE
            }

            // The reply block hides when there are no likes and no comments; the divider only
            // appears when both sections are present.
            replyLayout.visibility = if (!fillLikes && !fillComments) View.GONE else View.VISIBLE
            replyDivider.visibility = if (fillLikes && fillComments) View.VISIBLE else View.GONE
        }

        /**
         * Builds two span sequences from the same likes, a shortened one and a full one. Click
         * spans swap the likes TextView between them.
         */
        private fun fillLikes(momentLikes: List<LikeModel>) {
            likeIcon.visibility = View.VISIBLE
            likes.visibility = View.VISIBLE

            val shortenList = mutableListOf<SpannableString>()
            val originList = mutableListOf<SpannableString>()
            val textColor = ContextCompat.getColor(itemView.context, R.color.black)
            val linkColor = ContextCompat.getColor(itemView.context, R.color.blue)
            // Walks at most DEFAULT_SHOW_LIKE_COUNT likes. Each name is a link passing the friend
            // id to clickUser.
            for (position in 0 until minOf(momentLikes.size, DEFAULT_SHOW_LIKE_COUNT)) {
                val like = momentLikes[position]
                val friend = friendManager.getFriend(like.user)
                val name = SpannableString(friend.displayName)
                name.setClickSpan(linkColor) { clickUser?.invoke(friend.id) }
                shortenList.add(name)

                // At the sixth name, if more likes remain, a summary link is added and the loop
                // stops. E.g. 8 likes give six names, five commas and "等8人点赞". With exactly 6
                // likes, 5 < 5 fails, so six names and five commas show with no summary.
                if (position == DEFAULT_SHOW_LIKE_COUNT - 1 && position < momentLikes.size - 1) {
                    val rest = SpannableString("等${momentLikes.size}人点赞")
                    // This lambda reads originList at click time, after the loop below has filled
                    // it.
                    rest.setClickSpan(textColor) {
                        likes.text = ""
                        originList.forEach { span -> likes.append(span) }
                    }
                    shortenList.add(rest)
                    break
                }

                // A separator follows every name except the last like. After the sixth name the
                // summary branch has already broken out.
                if (position < momentLikes.size - 1) {
                    val comma = SpannableString("、")
                    comma.setColorSpan(linkColor)
                    shortenList.add(comma)
                }
            }

            // The full list holds every like, separated by commas, and ends with a " 收起" link that
            // restores the shortened sequence.
            momentLikes.forEachIndexed { index, like ->
                val friend = friendManager.getFriend(like.user)
                val name = SpannableString(friend.displayName)
                name.setClickSpan(linkColor) { clickUser?.invoke(friend.id) }
                originList.add(name)

                if (index < momentLikes.size - 1) {
                    val comma = SpannableString("、")
                    comma.setColorSpan(linkColor)
                    originList.add(comma)
                } else {
                    val rest = SpannableString(" 收起")
                    rest.setClickSpan(textColor) {
                        likes.text = ""
                        shortenList.forEach { span -> likes.append(span) }
                    }
                    originList.add(rest)
                }
            }

            // The shortened sequence is what shows initially; likes.text was cleared by
            // fillReplies beforehand.
            shortenList.forEach { span -> likes.append(span) }
        }

        /**
         * Each comment becomes a new ExpandableTextView added to the comments container. This
         * relies on fillReplies having emptied the container, since childCount drives the cutoff
         * below.
         */
        private fun fillComments(moment: MomentModel, tComments: List<CommentModel>, filter: Boolean) {
            commentIcon.visibility = View.VISIBLE
            comments.visibility = View.VISIBLE

            tComments.forEach { comment ->
                val originFriend = comment.originUser?.let { friendManager.getFriend(it) }

                val contentText = ExpandableTextView(itemView.context)
                contentText.textSize = 12f
                contentText.includeFontPadding = false
                contentText.isShowToEllipsisHint(false)
                contentText.setToExpandHint("更多")
                contentText.isShowToShrinkHint(false)
                contentText.movementMethod = MyLinkMovementMethod.INSTANCE
                contentText.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorTitle))
                // Line spacing is tightened by 1dp.
                contentText.setLineSpacing((-contentText.dip(1)).toFloat(), 1.0f)
                // Returning true consumes the long press so it does not also count as a click.
                contentText.setOnLongClickListener {
                    longClickComment?.invoke(moment, comment)
                    true
                }

                // In list mode, once six comment views exist and more comments remain, a "view
                // more" link opening the moment is added instead. The return exits fillComments
                // entirely, skipping the rest. E.g. 10 comments render 6 plus the link; exactly 6
                // render 6 with no link.
                if (!isDetails
                    && comments.childCount == DEFAULT_SHOW_COMMENT_COUNT
                    && comments.childCount < tComments.size) {
                    val linkColor = ContextCompat.getColor(itemView.context, R.color.colorSubtitle)
                    val more = SpannableString("——点击查看更多评论")
                    more.setClickSpan(linkColor) { clickItem?.invoke(moment) }
                    contentText.append(more)
                    contentText.updateForRecyclerView(contentText.text, contentText.width, 0)

                    val layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // The "view more" row uses a 5dp bottom margin; regular comment rows use 6dp.
                    layoutParams.bottomMargin = contentText.context.dip(5)
                    comments.addView(contentText, layoutParams)
                    return
                }

                val linkColor = ContextCompat.getColor(itemView.context, R.color.blue)
                // The author's name is a link passing comment.user to clickUser.
                val from = SpannableString(friendManager.getFriend(comment.user).displayName)
                from.setClickSpan(linkColor) { clickUser?.invoke(comment.user) }
                contentText.append(from)
                // A comment with an originUser becomes a reply line: "author 回复 target：content",
                // with the target also clickable.
                if (originFriend != null) {
                    contentText.append(" 回复 ")
                    val to = SpannableString(originFriend.displayName)
                    to.setClickSpan(linkColor) { clickUser?.invoke(comment.originUser!!) }
                    contentText.append(to)
                }
                contentText.append("：")
                val text = SpannableString(comment.content)
                // Tapping the content passes this comment to clickComment, unlike the comment
                // button, which passes null.
                text.setClickSpan { clickComment?.invoke(moment, comment) }
                contentText.append(text)
                // Details mode passes 1 and list mode 0, matching the main moment text.
                contentText.updateForRecyclerView(contentText.text, contentText.width, if (isDetails) 1 else 0)

                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.bottomMargin = contentText.context.dip(6)
                comments.addView(contentText, layoutParams)
            }
        }
    }

    /**
     * Image moment row: fills an ImageGridLayout after the shared content.
     */
    inner class ImageTimelineHolder(itemView: View) : MomentHolder(itemView) {

        private val images: ImageGridLayout = itemView.findViewById(R.id.media)

        init {
            // The grid reports the tapped image's index; the adapter position is resolved
            // separately at click time.
            images.clickingImage { view, position ->
                doWithPosition { dataPosition ->
                    clickMedia?.invoke(view, getItem(dataPosition) as MomentModel, position)
                }
            }
        }

        override fun fillContents(moment: MomentModel) {
            super.fillContents(moment)

            val sourceList = moment.contents
            // Uploaded contents take priority. Local media is used only when contents are null or
            // empty, and if both are missing the grid is emptied.
            if (!sourceList.isNullOrEmpty()) images.setImageData(sourceList)
            else {
                val localList = moment.locals
                if (localList != null) images.setLocalData(localList) else images.removeAllViews()
            }
        }
    }

    /**
     * Video moment row: shows one cover image sized by the media's orientation.
     */
    inner class VideoTimelineHolder(itemView: View) : MomentHolder(itemView) {

        private val cover: ImageView = itemView.findViewById(R.id.media)

        init {
            // Video clicks always report media index 0.
            cover.setOnClickListener { view -> doWithPosition { position -> clickMedia?.invoke(view, getItem(position) as MomentModel, 0) } }
        }

        /**
         * Box side length from screen width. E.g. a 1080px screen at density 3 gives (1080 - 330)
         * * 3 / 4 = 562 with integer division.
         */
        private val maxSize = (screenWidth - itemView.dip(110)) * 3 / 4

        override fun fillContents(moment: MomentModel) {
            super.fillContents(moment)

            val content = moment.contents?.firstOrNull()
            val local = moment.locals?.firstOrNull()
            // Dimensions come from the uploaded content first, then the local media, else 0.
            val width = content?.width ?: local?.width ?: 0
            val height = content?.height ?: local?.height ?: 0

            // Wider-than-tall media get a landscape box, e.g. 562 x 421. Otherwise, including
            // equal or zero sizes, the box is 421 x 562.
            cover.layoutParams.width = if (width > height) maxSize else maxSize * 3 / 4
            cover.layoutParams.height = if (width > height) maxSize * 3 / 4 else maxSize

            // The uploaded image wins over the local cover path. With neither present, no image
            // load is made.
            if (content != null) cover.loadImage(content.image, R.color.gray)
            else if (local != null) cover.loadImage(local.coverPath, R.color.gray)
        }
    }
}
