/*
 * Orders moments newest first by createdTime.
 */
package com.velrito.turnover.ui.moment

import com.velrito.turnover.model.moment.MomentModel

import java.util.Comparator

import kotlin.comparisons.compareValues

//按创建时间降序排列动态
class MomentNewestFirstComparator<T> : Comparator<T> {
    /**
     * Swapping the operands reverses ascending order, so if o1 is newer the result is negative and
     * o1 sorts first.
     */
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as MomentModel).createdTime, (o1 as MomentModel).createdTime)
}
