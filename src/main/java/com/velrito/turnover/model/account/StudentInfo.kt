/*
 * Holds a student's role, class and school details as mutable fields with empty-string defaults,
 * and is Serializable for Java serialization.
 */
package com.velrito.turnover.model.account

import java.io.Serializable

class StudentInfo : Serializable {
    var id = ""
    var role = ""
    var image: String? = null
    var area = ""
    var classId: String? = null
    var className: String? = null
    var schoolCode = ""
    var schoolName = ""
    var schoolCity = ""
    var schoolAddress = ""
    var schoolCover = ""

    var faculty = ""   //系别
    var grade = ""    //年级
}
