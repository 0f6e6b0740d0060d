/*
 * On click, stores true under the "wall" key in the layout listener's manager's mmkv, then removes
 * the guide through the controller.
 */
package com.velrito.turnover.widget.guide

import android.view.View
import com.app.hubert.guide.core.Controller

class JumpOverClickListener(
        private val layoutListener: WallTagLayoutInflatedListener,
        private val controller: Controller
) : View.OnClickListener {

    override fun onClick(v: View?) {
        layoutListener.manager.mmkv.encode("wall", true)
        controller.remove()
    }
}
