/*
 * Maps an ApiResponse's success flag to SUCCESSFUL or FAILED; NOT_REACHED is never returned here.
 */
@file:JvmName("ApiResultKt")

package com.velrito.turnover.network.http

val ApiResponse<*>.apiResult: ApiResult
    get() = if (this.success) ApiResult.SUCCESSFUL else ApiResult.FAILED
