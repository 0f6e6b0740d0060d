/*
 * Rebuilds a row of text items each time showAsMessage runs, after clearing the previous ones,
 * then shows the popup centred above the pressed view. Every item closes the popup before it runs
 * its action. The voice item reads the stored play mode and is labelled with the opposite mode.
 * Clicking it stores the flipped value and switches the audio player to match.
 */
package com.velrito.turnover.widget

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.velrito.turnover.common.extension.copyToClipboard
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.audio.AudioPlayer
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.chat.ChatForwardActivity

/**
 * The actions for a long-pressed message, shown above it: copy (text), earpiece or speaker playback
 * (voice), forward, recall (own messages), delete, and multi-select, which hands the message to onMultiSelect.
 */
class MessagePopup(
        private val activity: Activity,
        private val onMultiSelect: (MessageModel) -> Unit
) : PopupWindow(activity) {

    private val mmkv by lazy(MessagePopupMmkv)
    private val layout = LinearLayout(activity).apply {
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#E6333333"))
            cornerRadius = activity.dip(6).toFloat()
        }
    }

    init {
        contentView = layout
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        // The rounded dark background is drawn by the layout, so the window itself is given none.
        setBackgroundDrawable(null)
    }

    fun showAsMessage(view: View, message: MessageModel) {
        layout.removeAllViews()
        if (message.type == 0) item("复制") {
            if (message.content.copyToClipboard()) activity.toast("已复制")
        }
        if (message.type == 3) {
            // The play mode is kept per account; 0 (or absent) is the speaker.
            val receiver = mmkv.decodeInt("AudioPlayMode") == 1
            item(if (receiver) "扬声器播放" else "听筒播放") {
                mmkv.encode("AudioPlayMode", if (receiver) 0 else 1)
                if (receiver) AudioPlayer.INSTANCE.changeToSpeakerMode() else AudioPlayer.INSTANCE.changeToReceiverMode()
            }
        }
        item("转发") { ChatForwardActivity.launchForMessage(activity, arrayListOf(message.id)) }
        val session = sessionManager.getSession(message.sessionId)
        // Recall is offered only when source is 0 and the session is found. A failed recall shows
        // a toast, and a successful one shows nothing.
        if (message.source == 0 && session != null) item("撤回") {
            messageManager.revoke(message, session) { if (!it) activity.toast("撤回失败") }
        }
        item("删除") { messageManager.delete(listOf(message)) }
        item("多选") { onMultiSelect(message) }
        // The popup is not yet shown and its items were just replaced, so the offsets below need a
        // fresh measurement.
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // The drop-down anchors below the view, so the y offset lifts it by the view's height plus
        // its own. For example, a 300-wide, 100-tall view and a 200×40 layout give offsets 50 and
        // -140.
        showAsDropDown(view, (view.width - layout.measuredWidth) / 2, -(view.height + layout.measuredHeight))
    }

    private fun item(title: String, action: () -> Unit) {
        layout.addView(TextView(activity).apply {
            text = title
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setPadding(dip(12), dip(8), dip(12), dip(8))
            setOnClickListener {
                dismiss()
                action()
            }
        })
    }
}
