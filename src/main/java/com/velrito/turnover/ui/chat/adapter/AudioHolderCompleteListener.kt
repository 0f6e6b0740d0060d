/*
 * When a row's audio completes, playback continues by calling performClick on the next row's
 * container, but only if the checks below pass.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.widget.chat.ChatAudioPlayView

class AudioHolderCompleteListener(private val holder: ChatMessageAdapter.AudioHolder) :
    ChatAudioPlayView.OnCompleteListener {

    //消息播放完成，自动播放下一条未听过的对方语音
    override fun onComplete() {
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            // Stops at the last item, so getItem(this + 1) is never out of range.
            if (this + 1 < holder.adapter.itemCount) {
                val message = holder.adapter.getItem(this)
                if (message.source == 1) {
                    val nextMessage = holder.adapter.getItem(this + 1)
                    if (nextMessage.source == 1 && nextMessage.type == 3) {
                        // Returns null when the next row is not laid out, for example when it is
                        // off screen, which ends the chain.
                        val nextHolder =
                            holder.adapter.rv?.findViewHolderForAdapterPosition(this + 1)
                        if (nextHolder != null && nextHolder is ChatMessageAdapter.AudioHolder) {
                            // AudioHolderClickListener hides audioDot on tap, so a visible dot
                            // marks a row that has not been tapped.
                            if (nextHolder.audioDot?.visibility == View.VISIBLE) {
                                nextHolder.container?.performClick()
                            }
                        }
                    }
                }
            }
        }
    }
}
