/*
 * Invoked with a tapped image and its index, it sends the row's message either to onMessageClick
 * or to onMessagePreview.
 */
package com.velrito.turnover.ui.chat.adapter

import android.view.View
import com.velrito.turnover.common.extension.doWithPosition

internal class ImageGroupHolderPreviewListener(private val holder: ChatMessageAdapter.ImageGroupHolder) :
    (View, Int) -> Unit {
    /**图片预览
     * @param view 点击的图片
     * @param pos 点击的图片是父view里第几张图
     */
    override fun invoke(view: View, pos: Int) {
        holder.adapterPosition.takeIf { it >= 0 }?.run {
            val message = holder.adapter.getItem(this)
            // Messages with sessionType 5, a positive destroy value and isDestroyed() false go to
            // onMessageClick without the index; all others, including destroyed ones, are
            // previewed.
            if (message.sessionType == 5 && message.destroy > 0 && !message.isDestroyed()) {
                holder.adapter.onMessageClick?.invoke(holder.adapter.getItem(this))
            } else {
                holder.adapter.onMessagePreview?.invoke(message, pos)
            }
        }
    }
}
