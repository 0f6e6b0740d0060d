/*
 * Once the guide library inflates this layout, its jumpOver image gets a
 * VisionFlipSecondJumpOverClickListener holding the controller; the layout must contain that id.
 */
package com.velrito.turnover.widget.guide

import android.view.View
import android.widget.ImageView
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnLayoutInflatedListener
import com.velrito.turnover.R

object VisionFlipSecondLayoutInflatedListener : OnLayoutInflatedListener {
    override fun onLayoutInflated(view: View, controller: Controller) {
        val jumpOver = view.findViewById<ImageView>(R.id.jumpOver)
        jumpOver.setOnClickListener(VisionFlipSecondJumpOverClickListener(controller))
    }
}
