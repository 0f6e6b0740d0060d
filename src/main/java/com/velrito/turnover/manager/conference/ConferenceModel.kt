/*
 * A conference record with an id, a host and a member list. Both constructors store the member
 * list as an ArrayList, so addMembers can append to it.
 */
package com.velrito.turnover.manager.conference

import com.velrito.turnover.common.extension.trueTime
import java.io.Serializable
import java.util.ArrayList
import java.util.Date

class ConferenceModel : Serializable {
    var id: String
    ///主持人
    var host: String
    ///成员
    var members: List<String>
    //创建时间
    var createdTime: Long

    constructor(id: String, host: String, members: List<String>) {
        this.id = id
        this.host = host
        // Copies the caller's list, so later changes to that list do not affect this model.
        this.members = ArrayList(members)
        this.createdTime = Date().trueTime
    }

    constructor() {
        id = ""
        host = ""
        members = arrayListOf()
        createdTime = 0
    }

    /**
     * Appends ids that are neither the host nor already present. With host "h" and members ["a"],
     * the input ["h","a","b"] adds only "b" and returns true. Repeats within newMembers are all
     * added.
     */
    fun addMembers(newMembers: List<String>): Boolean {
        val list: MutableList<String> = mutableListOf()
        newMembers.forEach {
            if (it != host && !members.contains(it))
                list.add(it)
        }
        // members is an ArrayList: both constructors make it one.
        if (list.size > 0) {
            (members as ArrayList<String>).addAll(list)
            return true
        }
        return false
    }
}
