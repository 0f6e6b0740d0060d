/*
 * Works out, once at construction, how a message appears in a list: display flags, a formatted
 * send time, a preview icon resource and a preview text. The init block sets fixed flag values,
 * then walks one if/else chain over session type, destroy, anonymous and type. The first matching
 * branch picks both the icon and the text. The flags are mutable vars, so callers can change them
 * after construction.
 */
package com.velrito.turnover.model.message

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toMessageTime

/**
 * The message is a plain constructor parameter, not a property, so it is read only in init and is
 * not kept.
 */
class MessageAppearance(message: MessageModel) {

    var showHighlighted: Boolean = false

    var showTime: Boolean = false

    var showSpacing: Boolean = false

    var showAvatar: Boolean = false

    var showName: Boolean = false

    var showHistoryDivider: Boolean = false

    var timestamp: String

    /**
     * This stays 0 in the anonymous, 10, 14, 15 and fallback branches, which set no icon.
     */
    var displayIcon: Int = 0

    /**
     * This is null only when a branch returns the message's own content and that content is null.
     * That can happen for type 7 with an empty describe1, for type 11, and in the fallback branch.
     */
    var displayContent: String?

    init {
        // Of these flags, only showTime and showSpacing change here, to true; the other three
        // assignments repeat their defaults.
        showTime = true
        showAvatar = false
        showName = false
        showSpacing = true
        showHistoryDivider = false
        timestamp = message.sendTime.toMessageTime()
        // Pick the preview icon and text from the session and message type
        displayContent = if (message.sessionType != 5 && message.destroy != 0) {
            // Branch order sets precedence: a nonzero destroy outside session type 5 beats
            // anonymous, and anonymous beats every type check.
            displayIcon = R.drawable.svg_msg_type_burn
            "阅后即焚"
        }else if (message.anonymous) {
            "匿名消息"
        } else if (message.type == 1) {
            // Types 1 and 8 share this image icon and differ only in their text.
            displayIcon = R.drawable.svg_msg_type_image
            "图片"
        } else if (message.type == 3) {
            displayIcon = R.drawable.svg_msg_type_voice
            "音频"
        } else if (message.type == 2) {
            displayIcon = R.drawable.svg_msg_type_video
            "视频"
        } else if (message.type == 4) {
            displayIcon = R.drawable.svg_msg_type_location
            "地理位置"
        } else if (message.type == 5) {
            // Only describe1 exactly equal to "0" picks the audio-call icon; any other value, null
            // included, picks the video-call one.
            if (message.describe1 == "0") {
                displayIcon = R.drawable.svg_msg_type_rtc_audio
                "语音电话"
            } else {
                displayIcon = R.drawable.svg_msg_type_rtc_video
                "视频电话"
            }
        } else if (message.type == 7) {
            displayIcon = R.drawable.svg_msg_type_url
            // Falls back to content when describe1 is null or empty; otherwise describe1 becomes
            // the preview text.
            if (message.describe1.isNullOrEmpty()) message.content
            else message.describe1
        } else if (message.type == 8) {
            displayIcon = R.drawable.svg_msg_type_image
            "图组"
        } else if (message.type == 9) {
            displayIcon = R.drawable.svg_msg_type_vision
            "影集"
        } else if (message.type == 10) {
            "圈子动态"
        } else if (message.type == 11) {
            // Compares describe6 ignoring case, so "PDF" and "pdf" both match. A null describe6
            // matches no literal and falls through to the unknown-file icon.
            displayIcon = when {
                "xls".equals(message.describe6, true)
                        || "xlsx".equals(message.describe6, true) ->
                    R.drawable.svg_msg_type_file_excel
                "doc".equals(message.describe6, true)
                        || "docx".equals(message.describe6, true) ->
                    R.drawable.svg_msg_type_file_word
                "ppt".equals(message.describe6, true)
                        || "pptx".equals(message.describe6, true) ->
                    R.drawable.svg_msg_type_file_ppt
                "pdf".equals(message.describe6, true) ->
                    R.drawable.svg_msg_type_file_pdf
                "txt".equals(message.describe6, true) ->
                    R.drawable.svg_msg_type_file_txt
                else -> R.drawable.svg_msg_type_file_unknown
            }
            message.content
        } else if (message.type == 12) {
            displayIcon = R.drawable.svg_msg_type_combine
            "批量转发"
        } else if (message.type == 14) {
            "好友邀请"
        } else if (message.type == 15) {
            "里世界邀请"
        } else {
            // Any type without a branch, such as 0, 6 or 13, shows its content with no icon.
            message.content
        }
    }
}
