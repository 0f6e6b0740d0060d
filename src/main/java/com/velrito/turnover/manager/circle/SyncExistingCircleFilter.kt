/*
 * A predicate that keeps circles the manager already holds under the same id in allCirclesDic. For
 * each match it first copies the incoming circle's info into the stored instance with syncInfo.
 */
package com.velrito.turnover.manager.circle

import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.syncInfo

internal class SyncExistingCircleFilter(val items: List<CircleModel>, val modelArray: ArrayList<CircleModel>, val modelDic: HashMap<String, CircleModel>, val manager: CircleManager): (CircleModel) -> Boolean {
    override fun invoke(circle: CircleModel): Boolean {
        val exist = manager.allCirclesDic[circle.id]
        // The held object is updated in place; an unknown id changes nothing and is filtered out.
        if (exist != null) exist.syncInfo(circle)
        return exist != null
    }
}
