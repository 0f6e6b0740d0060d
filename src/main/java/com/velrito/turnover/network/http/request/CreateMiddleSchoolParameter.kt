package com.velrito.turnover.network.http.request

/**
 * Description:创建中学参数类
 */
data class CreateMiddleSchoolParameter(var schoolName: String = "", var region: String = "")
