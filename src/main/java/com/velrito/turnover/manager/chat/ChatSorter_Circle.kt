/*
 * Orders circles for display using each circle's CIRCLE session from sessionManager. The ordering
 * uses the session's pin time and last message, and falls back to the circle's createdTime.
 * getSortedCircles applies this to every circle from circleManager, and sessions are looked up
 * again on every comparison.
 */
package com.velrito.turnover.manager.chat

import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.CircleModel

fun ChatSorter.getSortedCircles(top: Boolean = true) : List<CircleModel> {
    return sort(circleManager.getAllCircles(), top)
}

fun ChatSorter.sort(circles: List<CircleModel>, top: Boolean = true) : List<CircleModel> {
    return circles.sortedWith(object : Comparator<CircleModel> {
        override fun compare(c1: CircleModel, c2: CircleModel): Int {
            val s1 = sessionManager.getSession(c1.id, ChatType.CIRCLE)
            val s2 = sessionManager.getSession(c2.id, ChatType.CIRCLE)

            if (top) {
                val t1 = topIndex(s1)
                val t2 = topIndex(s2)
                // Pin time decides the order only when exactly one of the two is pinned. For
                // example, t1=50 and t2=0 returns -1, so c1 comes first. When both or neither are
                // pinned, this step is skipped and time decides.
                if ((t1 != 0L && t2 == 0L) || (t1 == 0L && t2 != 0L)) {
                    return when {
                        t2 < t1 -> -1
                        t2 == t1 -> 0
                        else -> 1
                    }
                }
            }

            if (s1?.lastMessage != null) {
                if (s2?.lastMessage != null) {
                    return when {
                        s2.lastMessage!!.sendTime < s1.lastMessage!!.sendTime -> -1
                        s2.lastMessage!!.sendTime == s1.lastMessage!!.sendTime -> 0
                        else -> 1
                    }
                } else {
                    // When only one session has a message, its send time is compared with the
                    // other circle's createdTime, and the newer one comes first.
                    return when {
                        c2.createdTime < s1.lastMessage!!.sendTime -> -1
                        c2.createdTime == s1.lastMessage!!.sendTime -> 0
                        else -> 1
                    }
                }
            }

            if (s2?.lastMessage != null) {
                return when {
                    s2.lastMessage!!.sendTime < c1.createdTime -> -1
                    s2.lastMessage!!.sendTime == c1.createdTime -> 0
                    else -> 1
                }
            }

            // When neither session has a message, the circle created more recently comes first.
            return when {
                c2.createdTime < c1.createdTime -> -1
                c2.createdTime == c1.createdTime -> 0
                else -> 1
            }
        }
    })
}
