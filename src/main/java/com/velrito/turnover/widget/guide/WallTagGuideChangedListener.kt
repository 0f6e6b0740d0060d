/*
 * Adapts an optional callback to the guide library's change listener: showing does nothing, and
 * removal runs the callback if it is non-null.
 */
package com.velrito.turnover.widget.guide

import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener

class WallTagGuideChangedListener(
    private val callback: (() -> Unit)?
) : OnGuideChangedListener {

    override fun onShowed(controller: Controller?) {

    }

    override fun onRemoved(controller: Controller?) {
        callback?.invoke()
    }
}
