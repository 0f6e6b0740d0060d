/*
 * Dismisses the tapped GuideLayout; taps on any other view do nothing.
 */
package com.velrito.turnover.widget.guide

import android.view.View
import com.app.hubert.guide.core.GuideLayout

object HoleClickListener : View.OnClickListener {
	override fun onClick(view: View?) {
		(view as? GuideLayout)?.remove()
	}
}
