package com.velrito.turnover.network.http.response

/**
 * api返回的数据格式，data区域内啥也没有
 */

class BlankModel
