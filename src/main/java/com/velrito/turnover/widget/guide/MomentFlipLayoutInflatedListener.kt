/*
 * When the guide layout is inflated, sets a click handler on its jumpOver image; the handler is
 * given the guide's controller.
 */
package com.velrito.turnover.widget.guide

import android.view.View
import android.widget.ImageView
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnLayoutInflatedListener
import com.velrito.turnover.R

object MomentFlipLayoutInflatedListener : OnLayoutInflatedListener {
	override fun onLayoutInflated(view: View, controller: Controller) {
		// The layout must contain jumpOver, or the next call throws.
		val jumpOver = view.findViewById<ImageView>(R.id.jumpOver)
		jumpOver.setOnClickListener(OtherMomentFlipJumpOverListener(controller))
	}
}
