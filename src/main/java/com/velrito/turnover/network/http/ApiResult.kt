/*
 * Outcome of an API call: succeeded, failed or not reached.
 */
package com.velrito.turnover.network.http

enum class ApiResult {
    SUCCESSFUL,
    FAILED,
    NOT_REACHED,
}
