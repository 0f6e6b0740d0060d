/*
 * Matches any circle whose id equals the id of the captured circle, not only the same object.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.model.CircleModel

internal class DeleteCircleFilter(
    private val circle: CircleModel
) : (CircleModel) -> Boolean {
    override fun invoke(it: CircleModel): Boolean {
        return it.id == circle.id
    }
}
