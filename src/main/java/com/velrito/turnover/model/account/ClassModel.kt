/*
 * Gson-mapped class record whose id comes from "_id"; count reports size plus one, so size 30
 * gives 31.
 */
package com.velrito.turnover.model.account

import com.google.gson.annotations.SerializedName

class ClassModel {
    @SerializedName("_id")
    var id: String = ""
    var name: String = ""
    var size: Int = 0
    val count:Int
        get() = size + 1
}
