/*
 * Request body wrapping a StudentInfo under the field name info.
 */
package com.velrito.turnover.network.http.request

import com.velrito.turnover.model.account.StudentInfo

data class SubmitClassReviewParameter(var info: StudentInfo)
