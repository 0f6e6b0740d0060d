/*
 * Handles a tap on an audio row by hiding audioDot, passing the bound message to onMessageClick
 * and toggling playView.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.repeatClickLock

/**
 * 点击 播放
 */
internal class AudioHolderClickListener(private val holder: ChatMessageAdapter.AudioHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        v.repeatClickLock()
        // A negative position means the holder has no current item, so nothing runs.
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            holder.audioDot?.visibility = View.GONE
            holder.adapter.onMessageClick?.invoke(holder.adapter.getItem(this))
            holder.playView.startOrPause()
        }
    }

}
