package com.velrito.turnover.network.http.response

/**
 * 检查兴趣是否已存在的返回数据模型
 */

data class CheckInterestResultModel(var result: Boolean = false)
