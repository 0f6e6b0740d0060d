/*
 * Carries school code and department, which both default to empty strings.
 */
package com.velrito.turnover.network.http.request

data class CreateFacultyParameter(
    var schoolCode: String = "",
    var department: String = ""
)
