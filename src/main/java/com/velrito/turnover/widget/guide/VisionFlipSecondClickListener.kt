/*
 * Removes the guide overlay when its GuideLayout is clicked; clicks from other views are ignored.
 */
package com.velrito.turnover.widget.guide

import android.view.View
import com.app.hubert.guide.core.GuideLayout

object VisionFlipSecondClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        (v as? GuideLayout)?.remove()
    }
}
