/*
 * defaultSchool ignores its receiver and returns a fresh placeholder school; isDefaultSchool
 * recognizes it by the code "99999" alone.
 */
package com.velrito.turnover.model.account

fun SchoolModel.defaultSchool(): SchoolModel {
    val model =  SchoolModel()
    model.code = "99999"
    model.name = "霍格沃兹魔法学院"
    model.province = "重庆市"
    model.city = "重庆市"
    return model
}

fun SchoolModel.isDefaultSchool(): Boolean {
    return code == "99999"
}
