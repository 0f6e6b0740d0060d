/*
 * Click handler whose only action is removing the Controller's guide overlay when the view is
 * tapped.
 */
package com.velrito.turnover.widget.guide

import android.view.View
import com.app.hubert.guide.core.Controller

class VisionFlipSecondJumpOverClickListener(private val controller: Controller) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        controller.remove()
    }
}
