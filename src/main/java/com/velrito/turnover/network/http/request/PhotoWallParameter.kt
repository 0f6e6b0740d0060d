/*
 * Turns optional filter arguments into integer fields, using -1 when gender or friendship is null
 * and an empty list when schools is null.
 */
package com.velrito.turnover.network.http.request

class PhotoWallParameter() {
    var sex: Int = -1
    var friend: Int = -1

    var schoolCodeList: ArrayList<String> = arrayListOf()

    var limit: Int = 0

    var mode: Int = 0
    var timestamp: Long = 0

    constructor(
        limit: Int, after: Boolean, timestamp: Long, gender: Int?,
        isFriend: Boolean?, schools: ArrayList<String>?
    ) : this() {
        this.limit = limit
        // A true after gives mode 1, and false gives 0.
        mode = if (after) {
            1
        } else {
            0
        }
        this.timestamp = timestamp
        sex = gender ?: -1
        // A null isFriend gives -1, true gives 0 and false gives 1.
        friend = if (isFriend != null) {
            if (isFriend) {
                0
            } else {
                1
            }
        } else {
            -1
        }
        schoolCodeList = schools ?: arrayListOf()
    }
}
