package com.velrito.turnover.manager.circle

import com.velrito.turnover.model.CircleModel

/**
 * Runnable that hands the stored circle to the completion.
 */
internal class GetCircleLetRunnable1(
    val circle: CircleModel,
    val completionInlined: (CircleModel) -> Unit
) : Runnable {
    override fun run() {
        this.completionInlined(this.circle)
    }
}
