/*
 * Click handler that writes true under key "wall" in the listener manager's MMKV store, then
 * removes the guide overlay.
 */
package com.velrito.turnover.widget.guide

import android.view.View
import com.app.hubert.guide.core.Controller

class WallItemJumpOverClickListener(
    private val listener: WallItemLayoutInflatedListener,
    private val controller: Controller
) : View.OnClickListener {
    override fun onClick(v: View?) {
        listener.manager.mmkv.encode("wall", true)
        controller.remove()
    }
}
