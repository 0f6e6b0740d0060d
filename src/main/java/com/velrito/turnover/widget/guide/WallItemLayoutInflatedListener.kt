/*
 * Once the guide library inflates this layout, its jumpOver image gets a
 * WallItemJumpOverClickListener built from this listener, which carries manager, and from the
 * controller; the layout must contain that id.
 */
package com.velrito.turnover.widget.guide

import android.view.View
import android.widget.ImageView
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnLayoutInflatedListener
import com.velrito.turnover.R

class WallItemLayoutInflatedListener(val manager: GuideManager) : OnLayoutInflatedListener {
    override fun onLayoutInflated(view: View, controller: Controller) {
        val jumpOver = view.findViewById<ImageView>(R.id.jumpOver)
        jumpOver.setOnClickListener(
            WallItemJumpOverClickListener(
                this@WallItemLayoutInflatedListener,
                controller
            )
        )
    }
}
