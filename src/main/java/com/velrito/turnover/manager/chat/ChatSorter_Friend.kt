/*
 * Orders friends by their FRIEND session. When top is true, pinned friends come first, ordered by
 * later pin time. Next comes the newest last message, then displayName in descending order. Both
 * entry points drop duplicate ids before sorting, and distinctBy keeps the first friend with each
 * id.
 */
package com.velrito.turnover.manager.chat

import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.FriendModel

fun ChatSorter.getSortedFriends() : List<FriendModel> {
    val copy = friendManager.allFriends.distinctBy { it.id }
    return sort(copy)
}

fun ChatSorter.getSortedTrueFriends(top: Boolean = true) : List<FriendModel> {
    val copy = friendManager.allFriends.distinctBy { it.id }
    return sort(copy, top)
}

fun ChatSorter.sort(friends: List<FriendModel>, top: Boolean = true) : List<FriendModel> {
    return friends.sortedWith(object : Comparator<FriendModel> {
        override fun compare(f1: FriendModel, f2: FriendModel): Int {
            val s1 = sessionManager.getSession(f1.id, ChatType.FRIEND)
            val s2 = sessionManager.getSession(f2.id, ChatType.FRIEND)

            if (top) {
                val t1 = topIndex(s1)
                val t2 = topIndex(s2)
                // Unlike the circle ordering, any difference in pin time decides the order here,
                // even when both friends are pinned.
                if (t1 != t2) {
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
                }
                return -1
            }

            if (s2?.lastMessage != null) {
                return 1
            }

            // Comparing f2 to f1 makes names sort in descending order.
            return f2.displayName.compareTo(f1.displayName)
        }
    })
}
