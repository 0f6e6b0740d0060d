/*
 * Carries the name, avatar, numeric type and StudentInfo for creating a class.
 */
package com.velrito.turnover.network.http.request

import com.velrito.turnover.model.account.StudentInfo

data class CreateClassParameter(
    var name: String,
    var avatar: String,
    var type: Int,
    var about: StudentInfo
)
