/*
 * Tests whether a StudentInfo's schoolCode equals the literal 99999.
 */
@file:JvmName("StudentInfoKt")

package com.velrito.turnover.model.account

fun StudentInfo.isDefaultSchool(): Boolean {
    return schoolCode == "99999"
}
