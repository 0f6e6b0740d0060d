package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.widget.chat.ChatAudioPlayView

/**
 * Chains playback: when one received clip ends, the next received audio message starts if it is
 * still unplayed.
 */
class AudioHolderCompleteListener(private val holder: ChatMessageAdapter.AudioHolder) :
    ChatAudioPlayView.OnCompleteListener {

    //消息播放完成，自动播放下一条未听过的对方语音
    override fun onComplete() {
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            // Stops at the last item so getItem(this + 1) stays in range.
            if (this + 1 < holder.adapter.itemCount) {
                val message = holder.adapter.getItem(this)
                if (message.source == 1) {
                    val message2 = holder.adapter.getItem(this + 1)
                    if (message2.source == 1 && message2.type == 3) {
                        // Returns null unless the next row is laid out, so off-screen messages are
                        // not auto-played.
                        val viewHolder2 =
                            holder.adapter.rv?.findViewHolderForAdapterPosition(this + 1)
                        if (viewHolder2 != null && viewHolder2 is ChatMessageAdapter.AudioHolder) {
                            if (viewHolder2.audioDot?.visibility == View.VISIBLE) {
                                // Goes through the normal click path, which hides the dot and
                                // starts playback.
                                viewHolder2.container?.performClick()
                            }
                        }
                    }
                }
            }
        }
    }
}
