/*
 * Backs up the given blocker list for the current account's phone and reports the outcome through
 * a callback. The Retrofit call is built on the caller's thread. It then runs synchronously in a
 * GlobalScope coroutine on the IO dispatcher, so completion is called on that background thread.
 * Completion gets an ApiResult and an optional error description.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.common.util.L
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.other.model.BlockerModel
import com.velrito.turnover.network.http.request.BackupBlackListParameter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun ApiHelper.backupBlocker(
    blocker: List<BlockerModel>,
    completion: (ApiResult, String?) -> Unit
) {
    val phone = accountManager.currentAccount?.phone ?: ""
    val param = BackupBlackListParameter(blocker)
    val call = service.backupBlocker(phone, param)
    GlobalScope.launch(Dispatchers.IO) {
        // This is set just before completion is called. If completion itself throws, the catch
        // below only logs the exception and does not call completion a second time.
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            var error: ApiError? = null
            if (body != null) {
                error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && error != null) {
                    error.errorMessage = body.message
                }
                val result = body.data
                val res = getApiResult(body)
                invoked = true
                // A null ApiResult from getApiResult is reported as NOT_REACHED, and a null error
                // gives a null description.
                completion(res ?: ApiResult.NOT_REACHED, error?.description())
            } else {
                val code = response.code()
                val responseStr = response.errorBody()?.string() ?: ""
                handleResponse(code, responseStr)
                error = ApiError.RESPONSE_ERROR
                invoked = true
                completion(ApiResult.NOT_REACHED, error?.description())
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            if (invoked) return@launch
            val error = ApiError.NETWORK_ERROR
            completion(ApiResult.NOT_REACHED, error?.description())
        }
    }
}
