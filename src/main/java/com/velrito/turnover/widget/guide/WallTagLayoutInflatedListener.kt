/*
 * After inflation, the jumpOver image gets a JumpOverClickListener built from this listener, which
 * carries manager, and from the controller; the layout must contain that id.
 */
package com.velrito.turnover.widget.guide

import android.view.View
import android.widget.ImageView
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnLayoutInflatedListener
import com.velrito.turnover.R

class WallTagLayoutInflatedListener(val manager: GuideManager) : OnLayoutInflatedListener {

    override fun onLayoutInflated(view: View, controller: Controller) {
        val jumpOverScreen = view.findViewById<ImageView>(R.id.jumpOver)
        jumpOverScreen.setOnClickListener(JumpOverClickListener(this, controller))
    }
}
