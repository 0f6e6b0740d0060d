/*
 * Guide listener that does nothing when shown and runs an optional callback after removal.
 */
package com.velrito.turnover.widget.guide

import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener

class WallItemGuideChangedListener(private val callback: (() -> Unit)?) :
    OnGuideChangedListener {
    override fun onShowed(controller: Controller) = Unit

    override fun onRemoved(controller: Controller) {
        // A null callback makes removal a no-op.
        callback?.invoke()
    }

}
