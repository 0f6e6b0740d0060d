/*
 * Closes the guide on a click by calling remove() on the Controller this listener holds.
 */
package com.velrito.turnover.widget.guide

import android.view.View
import com.app.hubert.guide.core.Controller

class OtherMomentFlipSecondJumpOverListener(
	private val controller: Controller
) : View.OnClickListener {
	override fun onClick(view: View?) {
		controller.remove()
	}
}
