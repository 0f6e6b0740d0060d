/*
 * Holds one barrage item's name and content views alongside its Barrage, and release empties the
 * content text.
 */
package com.velrito.turnover.ui.vision

import android.view.View
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.widget.NameView
import com.velrito.turnover.widget.danmu.Barrage
import com.velrito.turnover.widget.danmu.BarrageViewHolder

class VisionBarrageViewHolder(var view: View, barrage: Barrage) :
    BarrageViewHolder(view, barrage) {
    var tvName = view.findViewById<NameView>(R.id.tvName)
    /**
     * The content id comes from the com.velrito.push R class, not from this module's R class.
     */
    var content = this.view.findViewById<TextView>(com.velrito.push.R.id.content)
    override fun release() {
        content.text = null
    }
}
