/*
 * Binds a chat conversation's MessageModel list to RecyclerView rows, with one holder class per
 * kind of message. getItemViewType reads each message's id, source, type, destroy and sessionType
 * to pick a view type, and onCreateViewHolder inflates the matching send or receive layout for it.
 * Every holder extends MessageHolder, whose bind first passes the message and the row above it to
 * showUIBy, then applies the shared highlight, time, profile, check and status UI before the
 * subclass fills in its own content. The adapter-wide check mode and the CombineMessageContainer
 * selection are read by every holder during bind, so changing either goes through setCheckMode,
 * which redraws all rows.
 */
package com.velrito.turnover.ui.chat.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.screenWidth
import com.velrito.turnover.common.util.LinkResolver
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.isClass
import com.velrito.turnover.model.account.isDefaultSchool
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.showUIBy
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.ImageGroupLayout
import com.velrito.turnover.widget.MessageProgressView
import com.velrito.turnover.widget.NameView
import com.velrito.turnover.widget.TurnoverLayout
import com.velrito.turnover.widget.chat.ChatAudioPlayView

/**
 * The four optional callbacks are invoked from holders and spans; when one is null the matching
 * gesture does nothing here. onMessagePreview's Int argument is supplied by code outside this
 * class.
 */
class ChatMessageAdapter(

    val onMessageClick: ((MessageModel) -> Unit)? = null,

    val onMessageLongClick: ((View, MessageModel) -> Unit)? = null,

    val onMessagePreview: ((MessageModel, Int) -> Unit)? = null,

    val onAvatarLongClick: ((MessageModel) -> Unit)? = null

) : BaseAdapter<MessageModel, ChatMessageAdapter.MessageHolder>() {
    /**
     * Read-only view of checkMode for holders and callers; setCheckMode is the only place it
     * changes.
     */
    val isCheckMode: Boolean
        get() = this.checkMode

    /**
     * Captured in onAttachedToRecyclerView; MessageHolder.bind reads its tag to find which message
     * should be treated as the target row.
     */
    internal var rv: RecyclerView? = null

    private var checkMode = false

    /**
     * Largest bubble width for location rows, derived from the screen. Example: if screenWidth is
     * 1080 and appContext.dip(54) returns 162, this is (864.0 - 162).toInt() = 702.
     */
    private val maxSize = (screenWidth * 0.8 - appContext.dip(54)).toInt()

    /**
     * Width used for image and video rows whose source width is 100 or more; with maxSize 702 this
     * is (393.12).toInt() = 393.
     */
    private val maxWidth = (maxSize * 0.56).toInt()

    /**
     * Width used for narrow images (source width under 100); with maxSize 702 integer division
     * gives 175.
     */
    private val minWidth = maxSize / 4

    /**
     * Holds the messages ticked while in check mode; setCheckMode adds to it or clears it, and
     * setCheck asks it whether each row is selected.
     */
    internal val combineMessageContainer = CombineMessageContainer()

    /**
     * Live list from the container, so the result reflects selections made after this property is
     * read.
     */
    val checkedMessages: List<MessageModel>
        get() = combineMessageContainer.selectedMessages

    /**
     * Keyed and valued by message id; burnMessage only uses it to skip ids it has already handled.
     */
    private val burnedMessages = HashMap<String, String>()

    /**
     * Only stores the reference; the base class's own bookkeeping is not called here.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.rv = recyclerView
    }

    /**
     * Branch order matters: the interest-notice id wins before source is looked at, source 0
     * selects the send layouts and source 1 the receive layouts, and any other source falls back
     * to a receive text row. Example: source 1, type 1, destroy 10, sessionType 1 gives
     * VIEW_TYPE_OTHER_BURN, while the same message with sessionType 5 gives VIEW_TYPE_OTHER_IMAGE.
     */
    override fun getItemViewType(position: Int): Int {
        val message = getItem(position)
        return when {
            message.id == INTEREST_NOTICE_ID -> VIEW_TYPE_INTEREST_NOTICE
            // Warning and info rows are shared by both sides, and unlisted types fall back to a
            // text row, where TextHolder shows a fixed notice for any type other than 0.
            message.source == 0 -> {
                when {
                    // burn-after-reading messages get their own layout, except in session type 5
                    message.sessionType == 5 || message.destroy <= 0 -> when (message.type) {
                        -4 -> VIEW_TYPE_WARNING
                        -2, -1 -> VIEW_TYPE_INFO
                        0 -> VIEW_TYPE_ME_TEXT
                        1 -> VIEW_TYPE_ME_IMAGE
                        2 -> VIEW_TYPE_ME_VIDEO
                        3 -> VIEW_TYPE_ME_AUDIO
                        4 -> VIEW_TYPE_ME_LOCATION
                        5 -> VIEW_TYPE_ME_RTC
                        7 -> VIEW_TYPE_ME_URL
                        8 -> VIEW_TYPE_ME_IMAGE_GROUP
                        11 -> VIEW_TYPE_ME_FILE
                        12 -> VIEW_TYPE_ME_COMBINE
                        14 -> VIEW_TYPE_ME_MAKE_FRIEND
                        15 -> VIEW_TYPE_ME_VISION_INVITE
                        16 -> VIEW_TYPE_ME_CARD
                        else -> VIEW_TYPE_ME_TEXT
                    }
                    else -> VIEW_TYPE_ME_BURN
                }
            }
            // Mirrors the source 0 branch with the receive view types; the burn rule is the same
            // one described there.
            message.source == 1 -> {
                when {
                    message.sessionType == 5 || message.destroy <= 0 -> when (message.type) {
                        -4 -> VIEW_TYPE_WARNING
                        -2, -1 -> VIEW_TYPE_INFO
                        0 -> VIEW_TYPE_OTHER_TEXT
                        1 -> VIEW_TYPE_OTHER_IMAGE
                        2 -> VIEW_TYPE_OTHER_VIDEO
                        3 -> VIEW_TYPE_OTHER_AUDIO
                        4 -> VIEW_TYPE_OTHER_LOCATION
                        5 -> VIEW_TYPE_OTHER_RTC
                        7 -> VIEW_TYPE_OTHER_URL
                        8 -> VIEW_TYPE_OTHER_IMAGE_GROUP
                        11 -> VIEW_TYPE_OTHER_FILE
                        12 -> VIEW_TYPE_OTHER_COMBINE
                        14 -> VIEW_TYPE_OTHER_MAKE_FRIEND
                        15 -> VIEW_TYPE_OTHER_VISION_INVITE
                        16 -> VIEW_TYPE_OTHER_CARD
                        else -> VIEW_TYPE_OTHER_TEXT
                    }
                    else -> VIEW_TYPE_OTHER_BURN
                }
            }
            else -> VIEW_TYPE_OTHER_TEXT
        }

    }

    /**
     * Each view type gets its own layout, but several holder classes serve both sides. Image and
     * video types share ImageHolder and the same image layout, and an unknown view type falls back
     * to the send text layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        VIEW_TYPE_INTEREST_NOTICE -> {
            NoticeHolder(parent.inflate(R.layout.item_interest_session_notice))
        }
        VIEW_TYPE_WARNING -> {
            WarningHolder(parent.inflate(R.layout.item_chat_msg_warning))
        }
        VIEW_TYPE_INFO -> {
            InfoHolder(parent.inflate(R.layout.item_chat_msg_info))
        }
        VIEW_TYPE_ME_TEXT -> {
            TextHolder(parent.inflate(R.layout.item_chat_msg_send_text))
        }
        VIEW_TYPE_ME_IMAGE, VIEW_TYPE_ME_VIDEO -> {
            ImageHolder(parent.inflate(R.layout.item_chat_msg_send_image))
        }
        VIEW_TYPE_ME_AUDIO -> {
            AudioHolder(parent.inflate(R.layout.item_chat_msg_send_audio))
        }
        VIEW_TYPE_ME_LOCATION -> {
            LocationHolder(parent.inflate(R.layout.item_chat_msg_send_location))
        }
        VIEW_TYPE_ME_BURN -> {
            BurnHolder(parent.inflate(R.layout.item_chat_msg_send_burn))
        }
        VIEW_TYPE_ME_RTC -> {
            RTCHolder(parent.inflate(R.layout.item_chat_msg_send_rtc))
        }
        VIEW_TYPE_ME_URL -> {
            UrlHolder(parent.inflate(R.layout.item_chat_msg_send_url))
        }
        VIEW_TYPE_ME_IMAGE_GROUP -> {
            ImageGroupHolder(parent.inflate(R.layout.item_chat_msg_send_image_group))
        }
        VIEW_TYPE_ME_FILE -> {
            FileHolder(parent.inflate(R.layout.item_chat_msg_send_file))
        }
        VIEW_TYPE_ME_COMBINE -> {
            CombineHolder(parent.inflate(R.layout.item_chat_msg_send_combine))
        }
        VIEW_TYPE_ME_MAKE_FRIEND -> {
            MakeFriendHolder(parent.inflate(R.layout.item_chat_msg_send_make_friend))
        }
        VIEW_TYPE_ME_VISION_INVITE -> {
            VisionInviteHolder(parent.inflate(R.layout.item_chat_msg_send_vision_invite))
        }
        VIEW_TYPE_ME_CARD -> {
            CardHolder(parent.inflate(R.layout.item_chat_msg_send_card))
        }
        VIEW_TYPE_OTHER_TEXT -> {
            TextHolder(parent.inflate(R.layout.item_chat_msg_receive_text))
        }
        VIEW_TYPE_OTHER_IMAGE, VIEW_TYPE_OTHER_VIDEO -> {
            ImageHolder(parent.inflate(R.layout.item_chat_msg_receive_image))
        }
        VIEW_TYPE_OTHER_AUDIO -> {
            AudioHolder(parent.inflate(R.layout.item_chat_msg_receive_audio))
        }
        VIEW_TYPE_OTHER_LOCATION -> {
            LocationHolder(parent.inflate(R.layout.item_chat_msg_receive_location))
        }
        VIEW_TYPE_OTHER_RTC -> {
            RTCHolder(parent.inflate(R.layout.item_chat_msg_receive_rtc))
        }
        VIEW_TYPE_OTHER_URL -> {
            UrlHolder(parent.inflate(R.layout.item_chat_msg_receive_url))
        }
        VIEW_TYPE_OTHER_IMAGE_GROUP -> {
            ImageGroupHolder(parent.inflate(R.layout.item_chat_msg_receive_image_group))
        }
        VIEW_TYPE_OTHER_BURN -> {
            BurnHolder(parent.inflate(R.layout.item_chat_msg_receive_burn))
        }
        VIEW_TYPE_OTHER_FILE -> {
            FileHolder(parent.inflate(R.layout.item_chat_msg_receive_file))
        }
        VIEW_TYPE_OTHER_COMBINE -> {
            CombineHolder(parent.inflate(R.layout.item_chat_msg_receive_combine))
        }
        VIEW_TYPE_OTHER_MAKE_FRIEND -> {
            MakeFriendHolder(parent.inflate(R.layout.item_chat_msg_receive_make_friend))
        }
        VIEW_TYPE_OTHER_VISION_INVITE -> {
            VisionInviteHolder(parent.inflate(R.layout.item_chat_msg_receive_vision_invite))
        }
        VIEW_TYPE_OTHER_CARD -> {
            CardHolder(parent.inflate(R.layout.item_chat_msg_receive_card))
        }
        else -> {
            // Reached only if getItemViewType returns a value not listed above.
            TextHolder(parent.inflate(R.layout.item_chat_msg_send_text))
        }
    }

    /**
     * The previous item is passed so showUIBy can compare neighbours; the first row has no
     * predecessor and gets null.
     */
    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        val prev = if (position - 1 < 0) null else getItem(position - 1)
        holder.bind(getItem(position), prev)
    }

    /**
     * Entering check mode with a message pre-selects it; leaving clears every selection. A full
     * refresh follows because every visible row changes its checkbox and its container constraint.
     */
    fun setCheckMode(mode: Boolean, message: MessageModel? = null) {
        this.checkMode = mode
        when {
            mode -> {
                message?.let { this.combineMessageContainer.add(it) }
            }
            else -> {
                combineMessageContainer.clear()
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Idempotent per message id: a second call for the same id returns at once. Only the message's
     * row is redrawn, and nothing is redrawn when indexOf reports -1, meaning the message is not
     * in the list.
     */
    fun burnMessage(message: MessageModel) {
        when {
            burnedMessages[message.id] != null -> return
            else -> {
                burnedMessages[message.id] = message.id
                indexOf(message).let {
                    if (it >= 0) {
                        notifyItemChanged(it)
                    }
                }
            }
        }
    }

    /**
     * Adds nothing to MessageHolder; the notice layout is bound only by the shared base logic.
     */
    inner class NoticeHolder(itemView: View): MessageHolder(itemView)

    /**
     * Renders group join and invite notices from the describe fields; only describe6 "0" is
     * handled, and other values leave just the base bind applied.
     */
    inner class WarningHolder(itemView: View) : MessageHolder(itemView) {

        internal val content = itemView.findViewById<NameView>(R.id.content)

        private val warning = itemView.findViewById<NameView>(R.id.warning)

        init {
            // Set once per holder so any clickable spans in these NameViews respond to taps.
            content.movementMethod = LinkMovementMethod.getInstance()
            warning.movementMethod = LinkMovementMethod.getInstance()
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            when (message.describe6) {
                0.toString() -> {
                    val origin = message.describe1
                    val target = message.describe2
                    // A missing or empty origin hides both lines and stops, so nothing below runs
                    // for that message.
                    if (origin.isNullOrEmpty()) {
                        content.visibility = View.GONE
                        warning.visibility = View.GONE
                        return
                    }
                    content.visibility = View.VISIBLE
                    when {
                        // The sentence is chosen by comparing origin and target with the current
                        // account's phone. If there is no current account, both comparisons are
                        // against null and the general branch is used.
                        origin == accountManager.currentAccount?.phone -> {
                            if (!target.isNullOrEmpty()) {
                                content.bind(target) { view, name ->
                                    view.text = "你邀请${name.displayName}加入了群聊"
                                }
                            } else {
                                content.text = "你加入了群聊"
                            }
                        }
                        target == accountManager.currentAccount?.phone -> {
                            content.bind(origin) { view, name ->
                                view.text = "${name.displayName}邀请你加入了群聊"
                            }
                        }
                        else -> {
                            // The inner bind runs inside the target's callback, so both display
                            // names are available when the combined sentence is written to the
                            // view.
                            if (!target.isNullOrEmpty()) {
                                content.bind(target) { _, targetName ->
                                    content.bind(origin) { view, originName ->
                                        view.text = "${originName.displayName}邀请${targetName.displayName}加入了群聊"
                                    }
                                }
                            } else {
                                content.bind(origin) { view, name ->
                                    view.text = "${name.displayName}加入了群聊"
                                }
                            }
                        }
                    }

                    // Only the exact string "true" turns the identity-check line on; any other
                    // value, including null, hides it.
                    val displayWarning = message.describe3 == "true"

                    with(warning) {
                        if (displayWarning && origin!= null) {
                            bind(origin) { view, name ->
                                view.text = "请注意核实${name.displayName}的身份"
                            }
                            visibility = View.VISIBLE
                        } else {
                            visibility = View.GONE
                        }
                    }
                }
            }
        }


    }

    /**
     * Shows system-info lines; describe6 parsed as an Int picks how the text is built and which
     * part of it becomes a clickable span.
     */
    inner class InfoHolder(itemView: View) : MessageHolder(itemView) {

        private val content = itemView.findViewById<TextView>(R.id.content)

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            // The default tint is reset on every bind because case 6 below changes it and the
            // holder is recycled.
            content.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#EAECED"))

            // A missing or non-numeric describe6 shows the raw content with no span.
            val behaviorType = message.describe6?.toIntOrNull()
            if (behaviorType == null) {
                content.text = message.content
                return
            }
            when (behaviorType) {
                1 -> {
                    if (message.describe1 == null) {
                        content.text = message.content
                        return
                    }
                    val desc = "${message.content} 重新编辑"
                    // The span covers the last four characters, the appended action label.
                    // Example: content "X" gives a 6-character string with the span running from 2
                    // to 6.
                    bindRichText(content, desc, desc.length - 4, desc.length)
                }
                2 -> {
                    val desc = "${message.content} 添加好友"
                    bindRichText(content, desc, desc.length - 4, desc.length)
                }
                3 -> {
                    // The local val shadows the TextView field, which is why the view is reached
                    // through this.content here.
                    val content = message.content ?: return
                    bindRichText(this.content, content, 0, content.length)
                }
                4 -> {
                    if (message.describe1 == null) {
                        content.text = message.content
                        return
                    }
                    val content = message.content ?: return
                    // The span covers the tail of the content that matches describe1's length, so
                    // the content is expected to end with that text.
                    bindRichText(
                        this.content,
                        content,
                        content.length - message.describe1!!.length,
                        content.length
                    )
                }
                5 -> {
                    if (message.describe1 == null) {
                        content.text = message.content
                        return
                    }
                    val desc = "${message.content}${message.describe1}"
                    // describe1 is appended and becomes the clickable part. Example: content "abc"
                    // and describe1 "de" give "abcde" with the span from 3 to 5.
                    bindRichText(content, desc, desc.length - message.describe1!!.length, desc.length)
                }
                6 -> {
                    // Only this case swaps in a different tint; the reset at the top of bind
                    // restores the default on the next bind.
                    this.content.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#fff584"))
                    content.text = message.content
                }
                else -> content.text = message.content
            }

        }

        /**
         * Makes [start, end) of the text clickable; a tap reports the holder's current message
         * through onMessageClick.
         */
        private fun bindRichText(v: TextView, content: String, start: Int, end: Int) {
            v.text = SpannableString(content).apply {
                setSpan(object : ClickableSpan() {

                    // super is not called, so the span takes the link colour but not
                    // ClickableSpan's default underline.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ds.linkColor
                    }

                    // adapterPosition is checked because a tap can arrive after the row has been
                    // removed or during a layout change, when there is no valid position.
                    override fun onClick(widget: View) {
                        if (adapterPosition != RecyclerView.NO_POSITION) onMessageClick?.invoke(getItem(adapterPosition))
                    }

                }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
            v.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Base for every row. Its views are looked up as nullable because the layouts differ, so every
     * use goes through a safe call and a missing view is skipped.
     */
    open inner class MessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Lets code outside the holder reach the owning adapter instance.
         */
        internal val adapter get() = this@ChatMessageAdapter

        private val spacing = itemView.findViewById<View?>(R.id.spacing)

        private val time = itemView.findViewById<TextView?>(R.id.time)

        private val avatar = itemView.findViewById<AvatarView?>(R.id.avatar)

        private val name = itemView.findViewById<TextView?>(R.id.name)

        private val sending = itemView.findViewById<ProgressBar?>(R.id.sending)

        private val status = itemView.findViewById<ImageView?>(R.id.status)

        private val history = itemView.findViewById<View?>(R.id.history_label)

        internal val check = itemView.findViewById<View?>(R.id.check)

        private val checkable = itemView.findViewById<View?>(R.id.checkable)

        private val guideLine = itemView.findViewById<View?>(R.id.guide_line)

        internal val container = itemView.findViewById<ConstraintLayout?>(R.id.container)

        /**
         * Listeners are attached once when the holder is created, not on each bind. Each receives
         * the holder so it can resolve the current item when the gesture happens.
         */
        init {
            container?.setOnLongClickListener(MessageLongClickListener(this))
            avatar?.setOnClickListener(MessageClickListener(this))
            avatar?.setOnLongClickListener(AvatarLongClickListener(this))
            checkable?.setOnClickListener(CheckClickListener(this))
            status?.setOnClickListener(ResendClickListener(this))
        }

        /**
         * Subclasses call this first, then fill in their own content. showUIBy must run before the
         * set* calls, since they read the appearance flags it prepares.
         */
        open fun bind(message: MessageModel, previous: MessageModel?) {
            // A message stored as the RecyclerView's tag marks which row is the target; a missing
            // or non-MessageModel tag gives null, and no row matches.
            val target = this@ChatMessageAdapter.rv?.tag as? MessageModel
            message.showUIBy(previous, target?.id == message.id)
            setHighlight(message)
            setTime(message)
            setProfile(message)
            setCheck(message)
            setStatus(message.status)
        }

        /**
         * Status 1 shows the progress spinner and status 0 shows the status icon, which carries
         * the resend listener; any other value hides both.
         */
        open fun setStatus(msgStatus: Int) {
            sending?.visibility = if (msgStatus == 1) View.VISIBLE else View.GONE
            status?.visibility = if (msgStatus == 0) View.VISIBLE else View.GONE
        }

        /**
         * The highlight is one-shot: the flag is cleared after use, so a later rebind of the same
         * message does not flash again.
         */
        private fun setHighlight(message: MessageModel) {
            if (message.appearance.showHighlighted) {
                itemView.setBackgroundColor(Color.parseColor("#33F84444"))
                // Clears the tint after one second; if the row is recycled sooner, the next bind's
                // setBackgroundColor takes over.
                itemView.postDelayed({
                    itemView.setBackgroundColor(0)
                }, 1000L)
                message.appearance.showHighlighted = false
            } else {
                // Clears any tint left on a recycled view by an earlier highlighted message.
                itemView.setBackgroundColor(0)
            }
        }

        private fun setTime(message: MessageModel) {
            history?.visibility = if (message.appearance.showHistoryDivider) View.VISIBLE else View.GONE
            spacing?.visibility = if (message.appearance.showSpacing) View.VISIBLE else View.GONE
            time?.let {
                if (message.appearance.showTime) {
                    it.text = message.appearance.timestamp
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
                // Only sessionType 2 changes the time colour, and no other branch here sets it
                // back.
                if (message.sessionType == 2) {
                    it.setTextColor(Color.parseColor("#3F4048"))
                }
            }
        }

        /**
         * The avatar is always shown; profile data is looked up only when the avatar or the name
         * should be shown, from a source chosen by session type.
         */
        private fun setProfile(message: MessageModel) {
            avatar?.visibility = View.VISIBLE
            name?.visibility = if (message.appearance.showName) View.VISIBLE else View.GONE
            if (message.appearance.showAvatar || message.appearance.showName) {
                // With no current account an empty string is used, so the session target is still
                // computed.
                val current = accountManager.currentAccount?.phone ?: ""
                val id = SessionModel.getTarget(message.sessionId, current, message.sessionType)
                when (message.sessionType) {
                    1 -> {
                        // Nothing is bound when the circle is not found, so the recycled avatar
                        // and name keep their previous content.
                        circleManager.getCircle(id)?.let {
                            avatar?.bind(message.sender, name, it.isClass() && !it.student!!.isDefaultSchool())
                        }
                    }
                    2 -> {
                        // The member entry is looked up by sender; when the interest or the member
                        // is missing, the avatar and name are left untouched.
                        interestManager.getInterest(id)?.let { it.also {
                            it.membersInfo?.get(message.sender)?.let {
                                avatar?.loadImageForAvatar(it.avatar)
                                name?.text = it.name
                            }
                        }}
                    }
                    else -> {
                        avatar?.bind(message.sender, name)
                    }
                }

            }

        }

        /**
         * Check mode moves the bubble's start constraint from guide to guide_line, and shows or
         * hides the check box.
         */
        private fun setCheck(message: MessageModel) {
            // Only layouts that contain guide_line have their constraint moved.
            if (guideLine != null) {
                (container?.layoutParams as? ConstraintLayout.LayoutParams)?.let {
                    it.startToStart = if (isCheckMode) R.id.guide_line else R.id.guide
                    container?.layoutParams = it
                }
            }
            check?.visibility = when {
                isCheckMode -> {
                    // Raising translationZ draws the check overlay above siblings at the default
                    // Z, and hides it again when check mode ends.
                    checkable?.translationZ = 1f
                    checkable?.visibility = View.VISIBLE
                    check?.isSelected = combineMessageContainer.contains(message)
                    // A row is selectable only if its type is in CHECKABLE_TYPES, its status is at
                    // least 2, destroy is 0 and it is not urgent. INVISIBLE, rather than GONE,
                    // keeps the box's space so unselectable rows stay aligned. Example: a type 5
                    // row gets INVISIBLE.
                    if (CHECKABLE_TYPES.contains(message.type) && message.status >= 2 && message.destroy == 0 && !message.urgent) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }
                }
                else -> {
                    // Leaving check mode hides the overlay and drops the selected state so
                    // recycled rows do not show a stale tick.
                    checkable?.translationZ = 0f
                    checkable?.visibility = View.GONE
                    check?.isSelected = false
                    View.GONE
                }
            }
        }

    }

    /**
     * Shows plain text for type 0; any other type reaching this holder gets the fixed fallback
     * notice.
     */
    inner class TextHolder(itemView: View) : MessageHolder(itemView) {

        private val text = itemView.findViewById<TextView>(R.id.text)

        init {
            container?.setOnClickListener(TextClickListener(this))
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            text.text = when (message.type) {
                0 -> {
                    message.content
                }
                else -> "不支持的消息类型，请升级APP查看"
            }
            // Received messages in sessionType 2 get a dark bubble with no stroke and light text.
            if (message.source == 1 && message.sessionType == 2) {
                (container as? TurnoverLayout)?.let {
                    it.setStroke(0, 0)
                    it.setBackgroundColor(ContextCompat.getColor(it.context, R.color.colorDarkFrame))
                }
                text.setTextColor(ContextCompat.getColor(text.context, R.color.colorDarkTitle))
            }
        }

    }

    /**
     * Serves both image (type 1) and video (type 2) rows; type 2 reads media.video and every other
     * type reads media.image.
     */
    inner class ImageHolder(itemView: View) : MessageHolder(itemView) {

        val image = itemView.findViewById<ImageView>(R.id.image)

        private val play = itemView.findViewById<ImageView>(R.id.play)

        private val cover = itemView.findViewById<View?>(R.id.cover)

        private val progress = itemView.findViewById<MessageProgressView?>(R.id.progress)

        init {
            container?.setOnClickListener(ImageHolderClickListener(this))
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            image.layoutParams.let { lp ->
                val width = when (message.type) {
                    2 -> message.media.video.width
                    else -> message.media.image.width
                }
                val height = when (message.type) {
                    2 -> message.media.video.height
                    else -> message.media.image.height
                }

                // Only two widths are used: under 100 source pixels gives minWidth, otherwise
                // maxWidth. The height keeps the source aspect ratio. Example: a 800 x 600 source
                // with maxWidth 393 gives 393 x (393*600/800) = 393 x 294.
                lp.width = if (width < 100) minWidth else maxWidth
                // Integer arithmetic truncates; an 80 x 120 source with minWidth 175 gives
                // 175*120/80 = 262.
                lp.height = (lp.width * height) / width
            }
            when (message.type) {
                2 -> {
                    image.loadImage(message.media.video.cellUri, R.color.gray)
                }
                else -> {
                    image.loadImage(message.media.image.cellUri, R.color.gray)
                }
            }
            play.visibility = if (message.type == 2) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // Sets the message's needUploadProgress flag on every bind before the overlay is
            // drawn.
            message.needUploadProgress = true
            setProgress(message)
        }

        /**
         * Public so the current upload progress can be pushed to a bound holder without a full
         * rebind.
         */
        fun setProgress(message: MessageModel) {
            if (needProgress(message)) {
                cover?.visibility = View.VISIBLE
                progress?.visibility = View.VISIBLE
                progress?.setProgress(message.uploadProgress)
            } else {
                cover?.visibility = View.GONE
                progress?.visibility = View.GONE
            }
        }

        /**
         * The overlay shows only for the sender's own message (source 0) with status 1 and
         * progress below 100. Example: progress 100 with status 1 hides it.
         */
        private fun needProgress(message: MessageModel): Boolean {
            return when {
                message.source != 0 -> false
                message.status != 1 -> false
                message.uploadProgress < 100 -> true
                else -> false
            }
        }

    }

    /**
     * Voice message row with optional caption text and an unplayed dot.
     */
    inner class AudioHolder(itemView: View) : MessageHolder(itemView) {

        private val text = itemView.findViewById<TextView>(R.id.text)

        internal val playView = itemView.findViewById<ChatAudioPlayView>(R.id.play_view)

        internal val audioDot = itemView.findViewById<View?>(R.id.audio_dot)

        init {
            container?.setOnClickListener(AudioHolderClickListener(this))
            // Registered once per holder; on playback completion the dot is hidden and the message
            // is marked played before the shared completion listener runs.
            playView.setOnCompleteListener(object : ChatAudioPlayView.OnCompleteListener {
                override fun onComplete() {
                // The message is marked played only when the layout has the dot; without it, only
                // the completion listener runs.
                audioDot?.let {
                    it.visibility = View.GONE
                    val message = getItem(adapterPosition)
                    message.setPlayed(true)
                }
                    AudioHolderCompleteListener(this@AudioHolder).onComplete()
                }
            })
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            if (message.content.isNullOrEmpty()) {
                text.visibility = View.GONE
            } else {
                text.text = message.content
                text.visibility = View.VISIBLE
            }
            if (message.source == 1 && message.sessionType == 2) {
                (container as? TurnoverLayout)?.let {
                    it.setStroke(0, 0)
                    it.setBackgroundColor(ContextCompat.getColor(it.context, R.color.colorDarkFrame))
                }
                text.setTextColor(ContextCompat.getColor(text.context, R.color.colorDarkTitle))
            }
            // The play view is set up from the message on each bind, since holders are reused
            // across messages.
            playView.setup(message)
            // The dot follows the message's played flag, so it stays hidden after rebinds once the
            // completion handler has set it.
            audioDot?.visibility = if (!message.isPlayed()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

    }

    /**
     * Location rows always use maxSize as the width and keep the map image's aspect ratio.
     * Example: maxSize 702 and a 400 x 300 image give 702 x 526.
     */
    inner class LocationHolder(itemView: View) : MessageHolder(itemView) {

        private val text = itemView.findViewById<TextView>(R.id.text)

        private val image = itemView.findViewById<ImageView>(R.id.image)

        init {
            container?.setOnClickListener(LocationHolderClickListener(this))
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            text.text = message.content
            image.layoutParams.let { lp ->
                lp.width = maxSize
                lp.height = (lp.width * message.media.location.height) / message.media.location.width
            }
            image.loadImage(message.media.location.cellUri)
        }

    }

    /**
     * Burn-after-reading row; the text and bubble colours depend on whether the message is
     * destroyed and which side sent it.
     */
    inner class BurnHolder(itemView: View) : MessageHolder(itemView) {

        private val text = itemView.findViewById<TextView>(R.id.text)

        private val burn = itemView.findViewById<ImageView>(R.id.burn)

        init {
            container?.setOnClickListener(BurnHolderClickListener(this))
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            // Destroyed messages get white text on the hint-coloured bubble for both sides. Only
            // the wording differs between the sender's copy and the receiver's copy.
            if (message.isDestroyed()) {
                text.text = if (message.source == 0) {
                    "对方已查阅，消息已焚毁"
                } else {
                    "已查阅，消息已焚毁"
                }
                text.setTextColor(Color.WHITE)
                val colorBlue = ContextCompat.getColor(text.context, R.color.colorHint)
                (container as? TurnoverLayout)?.setBackgroundColor(colorBlue)
            } else {
                text.text = "阅后即焚消息，点击查看"
                text.setTextColor(if (message.source == 0) Color.WHITE else ContextCompat.getColor(text.context, R.color.colorTitle))
                val colorBlue = if (message.source == 0) ContextCompat.getColor(text.context, R.color.blue) else Color.WHITE
                (container as? TurnoverLayout)?.setBackgroundColor(colorBlue)
            }
            // The burn icon follows the same status > 1 rule as setStatus below.
            burn.visibility = if (message.status > 1) View.VISIBLE else View.GONE
        }

        /**
         * MessageHolder.bind calls setStatus, so the override keeps the burn icon in step with the
         * status whenever setStatus is called.
         */
        override fun setStatus(msgStatus: Int) {
            super.setStatus(msgStatus)
            burn.visibility = if (msgStatus > 1) View.VISIBLE else View.GONE
        }

    }

    /**
     * Call record row; the content is shown as-is and describe1 picks the icon.
     */
    inner class RTCHolder(itemView: View) : MessageHolder(itemView) {

        private val type = itemView.findViewById<ImageView>(R.id.type)

        private val text = itemView.findViewById<TextView>(R.id.text)

        init {
            container?.setOnClickListener(RtcClickListener(this))
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            text.text = message.content
            // Only the exact string "0" selects the audio icon; any other value, including null,
            // shows the video icon.
            if (message.describe1 == "0") {
                type.setImageResource(R.drawable.svg_msg_rtc_audio)
            } else {
                type.setImageResource(R.drawable.svg_msg_rtc_video)
            }
        }

    }

    /**
     * Link preview row; the domain is shown at once and the title is shown when already known.
     */
    inner class UrlHolder(itemView: View) : MessageHolder(itemView) {

        private val link = itemView.findViewById<TextView>(R.id.link)

        internal val title = itemView.findViewById<TextView>(R.id.title)

        init {
            container?.setOnClickListener(UrlClickListener(this))
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            link.text = message.media.url.domain
            // Hiding and clearing the title first stops a recycled holder from showing another
            // message's title while the resolver works; UrlBindCallback receives both this holder
            // and the message.
            if (message.media.url.title == null) {
                title.visibility = View.GONE
                title.text = null
                LinkResolver.INSTANCE.resolvingMessage(message, UrlBindCallback(this, message))
            } else {
                title.visibility = View.VISIBLE
                title.text = message.media.url.title
            }
        }

    }

    /**
     * Multi-image row. Long press and image taps are wired on the group view itself rather than on
     * the container.
     */
    inner class ImageGroupHolder(itemView: View) : MessageHolder(itemView) {

        val group = itemView.findViewById<ImageGroupLayout>(R.id.group)

        private val count = itemView.findViewById<TextView>(R.id.count)

        private val cover = itemView.findViewById<View?>(R.id.cover)

        private val progress = itemView.findViewById<MessageProgressView?>(R.id.progress)

        init {
            // Relies on the group's tag holding a MessageModel. If it does not, the press is still
            // consumed, since the listener returns true, but no callback fires.
            group.setOnLongClickListener {
                val message = group.tag as? MessageModel
                if (message != null) {
                    onMessageLongClick?.invoke(itemView, message)
                }
                true
            }

            // Image taps inside the group go to ImageGroupHolderPreviewListener with this holder.
            group.clickingImage(ImageGroupHolderPreviewListener(this))
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            group.forImageGroup(message)
            // The image count is followed by a fixed unit character.
            count.text = "${message.media.imageGroup.count}张"
            if (message.source == 1 && message.sessionType == 2) {
                (container as? TurnoverLayout)?.let {
                    it.setStroke(0, 0)
                    it.setBackgroundColor(ContextCompat.getColor(it.context, R.color.colorDarkFrame))
                }
                count.setTextColor(ContextCompat.getColor(count.context, R.color.colorDarkTitle))
            }
            message.needUploadProgress = true
            setProgress(message)
        }

        /**
         * Same rule and purpose as ImageHolder.setProgress: only the sender's own message at
         * status 1 with progress under 100 shows the overlay.
         */
        fun setProgress(message: MessageModel) {
            if (needProgress(message)) {
                cover?.visibility = View.VISIBLE
                progress?.visibility = View.VISIBLE
                progress?.setProgress(message.uploadProgress)
            } else {
                cover?.visibility = View.GONE
                progress?.visibility = View.GONE
            }
        }

        private fun needProgress(message: MessageModel): Boolean {
            return when {
                message.source != 0 -> false
                message.status != 1 -> false
                message.uploadProgress < 100 -> true
                else -> false
            }
        }

    }

    /**
     * File row; the icon is picked from the file extension, and the title and size are shown as
     * stored.
     */
    inner class FileHolder(itemView: View) : MessageHolder(itemView) {

        private val icon = itemView.findViewById<ImageView>(R.id.icon)

        private val title = itemView.findViewById<TextView>(R.id.title)

        private val size = itemView.findViewById<TextView>(R.id.size)

        init {
            container?.setOnClickListener(FileHolderClickListener(this))
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            val file = message.media.file
            // Extensions are compared case-insensitively, so "PDF" and "pdf" match alike; any
            // unlisted or missing extension, for example "xlsm", gets the unknown-file icon.
            val resource = when {
                file.ext.equals("xls", true) || file.ext.equals("xlsx", true) -> {
                    R.drawable.svg_chat_msg_file_excel
                }
                file.ext.equals("doc", true) || file.ext.equals("docx", true) -> {
                    R.drawable.svg_chat_msg_file_word
                }
                file.ext.equals("ppt", true) || file.ext.equals("pptx", true) -> {
                    R.drawable.svg_chat_msg_file_ppt
                }
                file.ext.equals("pdf", true) -> {
                    R.drawable.svg_chat_msg_file_pdf
                }
                file.ext.equals("txt", true) -> {
                    R.drawable.svg_chat_msg_file_txt
                }
                else -> {
                    R.drawable.svg_chat_msg_file_unknown
                }
            }
            icon.setImageResource(resource)
            title.text = file.title
            size.text = file.size
        }

    }

    /**
     * Combined-message row showing a title and up to four preview lines of the bundled messages.
     */
    inner class CombineHolder(itemView: View) : MessageHolder(itemView) {

        private val messageTitle = itemView.findViewById<TextView>(R.id.message_title)

        private val contentContainer = itemView.findViewById<ViewGroup>(R.id.content_container)

        init {
            container?.setOnClickListener(CombineHolderClickListener(this))
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            messageTitle.text = message.content
            // The content container must hold at least four ViewGroup children, each with a
            // NameView first and a TextView second.
            for (i in 0 until 4) {
                val view = contentContainer.getChildAt(i) as ViewGroup
                // getOrNull hides rows past the end of the list. Example: with two bundled
                // messages, rows 0 and 1 are shown and rows 2 and 3 are GONE.
                val combineMessage = message.media.combine.messages.getOrNull(i)
                if (combineMessage != null) {
                    view.visibility = View.VISIBLE
                    (view.getChildAt(0) as NameView).bind(combineMessage.sender)
                    (view.getChildAt(1) as TextView).text = "：${combineMessage.appearance.displayContent}"
                } else {
                    view.visibility = View.GONE
                }
            }
        }

    }

    /**
     * Friend-request row; the allow button carries the click listener.
     */
    inner class MakeFriendHolder(itemView: View) : MessageHolder(itemView) {

        private val cover = itemView.findViewById<View?>(R.id.cover)

        private val allow = itemView.findViewById<TextView>(R.id.allow)

        init {
            allow.setOnClickListener(MakeFriendHolderClickListener(this))
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            // A non-zero readTime shows the cover and makes it clickable, so it consumes the taps
            // it receives; readTime 0 hides it.
            cover?.visibility = if (message.readTime > 0L) View.VISIBLE else View.GONE
            cover?.isClickable =  message.readTime > 0L
        }

    }

    /**
     * Invite row; the ticket image carries the click listener.
     */
    inner class VisionInviteHolder(itemView: View) : MessageHolder(itemView) {

        private val cover = itemView.findViewById<View?>(R.id.cover)

        private val ticket = itemView.findViewById<ImageView>(R.id.ticket)

        init {
            ticket.setOnClickListener(VisionInviteClickListener(this))
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            // Same readTime rule as MakeFriendHolder: a cover is shown and made clickable once
            // readTime is above 0.
            cover?.visibility = if (message.readTime > 0L) View.VISIBLE else View.GONE
            cover?.isClickable =  message.readTime > 0L
        }

    }

    /**
     * Shared card row; the avatar comes from message.url, the name from content, and describe2
     * picks the styling and label.
     */
    inner class CardHolder(itemView: View) : MessageHolder(itemView) {

        private val cardBackground = itemView.findViewById<ImageView>(R.id.card_background)

        private val cardAvatar = itemView.findViewById<AvatarView>(R.id.card_avatar)

        private val cardName = itemView.findViewById<TextView>(R.id.card_name)

        private val cardType = itemView.findViewById<TextView>(R.id.card_type)

        private val cardLine = itemView.findViewById<View>(R.id.card_line)

        init {
            container?.setOnClickListener(CardHolderClickListener(this))
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            cardAvatar.loadImageForAvatar(message.url)
            cardName.text = message.content
            // "0" and "1" use the light style and differ only in the label, while "2" shows the
            // background image with light text; other values leave the styling untouched.
            when (message.describe2) {
                "0" -> {
                    cardBackground.visibility = View.GONE
                    cardName.setTextColor(ContextCompat.getColor(cardName.context, R.color.colorTitle))
                    cardType.setTextColor(ContextCompat.getColor(cardName.context, R.color.colorHint))
                    cardType.text = "个人名片"
                    cardLine.setBackgroundColor(ContextCompat.getColor(cardName.context, R.color.colorDivider))
                }
                "1" -> {
                    cardBackground.visibility = View.GONE
                    cardName.setTextColor(ContextCompat.getColor(cardName.context, R.color.colorTitle))
                    cardType.setTextColor(ContextCompat.getColor(cardName.context, R.color.colorHint))
                    cardType.text = "群名片"
                    cardLine.setBackgroundColor(ContextCompat.getColor(cardName.context, R.color.colorDivider))
                }
                "2" -> {
                    cardBackground.visibility = View.VISIBLE
                    cardName.setTextColor(Color.WHITE)
                    cardType.setTextColor(ContextCompat.getColor(cardName.context, R.color.colorDarkHint))
                    cardType.text = "树洞"
                    cardLine.setBackgroundColor(ContextCompat.getColor(cardName.context, R.color.colorDarkHint))
                }
            }
        }

    }

    /**
     * View type constants must stay distinct, because getItemViewType and onCreateViewHolder match
     * on them exactly.
     */
    companion object {

        /**
         * A message with this id is always drawn with the interest-notice layout, whatever its
         * source or type.
         */
        const val INTEREST_NOTICE_ID = "interest_notice_id"

        /**
         * Message types that can be ticked in check mode; setCheck also requires status at least
         * 2, destroy 0 and not urgent.
         */
        private val CHECKABLE_TYPES = arrayOf(0, 1, 2, 3, 4, 7, 8, 11)

        /**
         * The shared rows use numbers below 100, send rows use 1xx and receive rows use 2xx.
         */
        private const val VIEW_TYPE_INTEREST_NOTICE = 11

        private const val VIEW_TYPE_WARNING = 13

        private const val VIEW_TYPE_INFO = 12

        /**
         * Send-side types run from 101 to 118, with gaps at 107, 109, 112 and 113.
         */
        private const val VIEW_TYPE_ME_TEXT = 101

        private const val VIEW_TYPE_ME_IMAGE = 102

        private const val VIEW_TYPE_ME_VIDEO = 103

        private const val VIEW_TYPE_ME_AUDIO = 104

        private const val VIEW_TYPE_ME_LOCATION = 105

        private const val VIEW_TYPE_ME_BURN = 106

        private const val VIEW_TYPE_ME_RTC = 108

        private const val VIEW_TYPE_ME_URL = 110

        private const val VIEW_TYPE_ME_IMAGE_GROUP = 111

        private const val VIEW_TYPE_ME_FILE = 114

        private const val VIEW_TYPE_ME_COMBINE = 115

        private const val VIEW_TYPE_ME_MAKE_FRIEND = 116

        private const val VIEW_TYPE_ME_VISION_INVITE = 117

        private const val VIEW_TYPE_ME_CARD = 118

        /**
         * Receive-side types are the send values plus 100, e.g. 101 and 201 for text.
         */
        private const val VIEW_TYPE_OTHER_TEXT = 201

        private const val VIEW_TYPE_OTHER_IMAGE = 202

        private const val VIEW_TYPE_OTHER_VIDEO = 203

        private const val VIEW_TYPE_OTHER_AUDIO = 204

        private const val VIEW_TYPE_OTHER_LOCATION = 205

        private const val VIEW_TYPE_OTHER_BURN = 206

        private const val VIEW_TYPE_OTHER_RTC = 208

        private const val VIEW_TYPE_OTHER_URL = 210

        private const val VIEW_TYPE_OTHER_IMAGE_GROUP = 211

        private const val VIEW_TYPE_OTHER_FILE = 214

        private const val VIEW_TYPE_OTHER_COMBINE = 215

        private const val VIEW_TYPE_OTHER_MAKE_FRIEND = 216

        private const val VIEW_TYPE_OTHER_VISION_INVITE = 217

        private const val VIEW_TYPE_OTHER_CARD = 218

    }

}
