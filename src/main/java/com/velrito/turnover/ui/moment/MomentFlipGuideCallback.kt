/*
 * Invoked as a no-argument function, it clears the fragment's guideController, then calls
 * showTurnover(true).
 */
package com.velrito.turnover.ui.moment

internal class MomentFlipGuideCallback(private val fragment: MomentFragment) : (() -> Unit) {
    override fun invoke() {
        fragment.guideController = null
        fragment.showTurnover(true)
    }
}
