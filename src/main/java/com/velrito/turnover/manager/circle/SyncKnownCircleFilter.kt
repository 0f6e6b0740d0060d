/*
 * A predicate that keeps a circle only when modelDic already has an entry under its id; it changes
 * nothing.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.model.CircleModel

internal class SyncKnownCircleFilter(val items: List<CircleModel>, val modelArray: ArrayList<CircleModel>, val modelDic: HashMap<String, CircleModel>, val manager: CircleManager): (CircleModel) -> Boolean {
    override fun invoke(circle: CircleModel): Boolean {
        return modelDic[circle.id] != null
    }
}
