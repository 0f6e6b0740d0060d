/*
 * Closes the guide overlay only when the click comes from a GuideLayout; other views are ignored.
 */
package com.velrito.turnover.widget.guide

import android.view.View
import com.app.hubert.guide.core.GuideLayout

object WallItemClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        if (v is GuideLayout) {
            v.remove()
        }
    }
}
