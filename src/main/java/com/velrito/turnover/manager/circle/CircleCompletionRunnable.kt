/*
 * Wraps a circle and its completion as a Runnable that calls the completion with that circle when
 * run.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.model.CircleModel

internal class CircleCompletionRunnable(
    val circle: CircleModel,
    val completion: (CircleModel) -> Unit
) : Runnable {
    override fun run() {
        this.completion(this.circle)
    }
}
