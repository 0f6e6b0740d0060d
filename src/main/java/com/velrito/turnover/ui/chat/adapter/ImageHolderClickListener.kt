/*
 * Handles a tap on a single image row with the same split as ImageGroupHolderPreviewListener,
 * except that the preview index is always 0.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.repeatClickLock

internal class ImageHolderClickListener(private val holder: ChatMessageAdapter.ImageHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        v.repeatClickLock()
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            val message = holder.adapter.getItem(this)
            // For example, sessionType 5 with destroy 10 and not yet destroyed goes to
            // onMessageClick, while destroy 0 falls through to preview.
            if (message.sessionType == 5 && message.destroy > 0 && !message.isDestroyed()) {
                holder.adapter.onMessageClick?.invoke(holder.adapter.getItem(this))
            } else {
                holder.adapter.onMessagePreview?.invoke(message, 0)
            }
        }
    }

}
