/*
 * Removes the guide when a GuideLayout is tapped; other views are ignored.
 */
package com.velrito.turnover.widget.guide

import android.view.View
import com.app.hubert.guide.core.GuideLayout

object LightSwitchClickListener : View.OnClickListener {
	override fun onClick(view: View?) {
		(view as? GuideLayout)?.remove()
	}
}
