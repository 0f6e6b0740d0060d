/*
 * Wraps three friend-invitation requests in one callback pattern: sending an invite, fetching
 * invite records and replying to an invite. Each function builds its Retrofit call on the caller's
 * thread and executes it synchronously in a GlobalScope coroutine on the IO dispatcher, where
 * completion is also called. A parsed body yields the server's ApiResult plus an error built from
 * its status. A missing body yields NOT_REACHED with RESPONSE_ERROR, and a thrown exception yields
 * NOT_REACHED with NETWORK_ERROR.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.common.util.L
import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.network.http.request.FriendInviteParameter
import com.velrito.turnover.network.http.request.FriendVisionPermissionParameter
import com.velrito.turnover.network.http.request.ReplyInviteParameter
import com.velrito.turnover.network.http.response.CreateResultModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Completion also receives the CreateResultModel, which is null when no body was parsed. It gets
 * the ApiError object itself rather than its description, so callers can read errorMessage.
 */
fun ApiHelper.inviteFriend(
    acceptor: String,
    content: String?,
    completion: (ApiResult, CreateResultModel?, ApiError?) -> Unit
) {
    val param = FriendInviteParameter(acceptor, content)
    val call = service.inviteFriend(param)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            var error: ApiError? = null
            // In Retrofit, body() is non-null only for a successful response with content. The
            // error is built from the body's status even then, and createError may return null, in
            // which case no message is attached.
            if (body != null) {
                error = ApiError.createError(body.status)
                // A non-empty server message overwrites the error's errorMessage.
                if (!body.message.isNullOrEmpty() && error != null) {
                    error.errorMessage = body.message
                }
                val result = body.data
                val res = getApiResult(body)
                invoked = true
                completion(res ?: ApiResult.NOT_REACHED, result, error)
            } else {
                val code = response.code()
                val responseStr = response.errorBody()?.string() ?: ""
                // handleResponse receives the HTTP code and the raw error body, or an empty string
                // if there is none, before the generic RESPONSE_ERROR is reported.
                handleResponse(code, responseStr)
                error = ApiError.RESPONSE_ERROR
                invoked = true
                completion(ApiResult.NOT_REACHED, null, error)
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            // Reaching this point with invoked set means completion itself threw, so returning
            // prevents a second callback with NETWORK_ERROR.
            if (invoked) return@launch
            val error = ApiError.NETWORK_ERROR
            completion(ApiResult.NOT_REACHED, null, error)
        }
    }
}

/**
 * Requests up to count invite records for acceptor relative to time. The after flag is sent as an
 * integer, for example true becomes 1 and false becomes 0.
 */
fun ApiHelper.getInviteRecords(
    acceptor: String,
    time: Long,
    after: Boolean,
    count: Int,
    completion: (ApiResult, List<InviteRecordModel>?, String?) -> Unit
) {
    val call = service.getInviteRecords(acceptor, time, if (after) 1 else 0, count)
    GlobalScope.launch(Dispatchers.IO) {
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
                // Copy the target id from the extra data onto each record
                result?.forEach { it.targetId = it.extra?.targetId }
                invoked = true
                // Records reach completion with targetId already filled in, and a null data list
                // is passed through as null.
                completion(res ?: ApiResult.NOT_REACHED, result, error?.description())
            } else {
                val code = response.code()
                val responseStr = response.errorBody()?.string() ?: ""
                handleResponse(code, responseStr)
                error = ApiError.RESPONSE_ERROR
                invoked = true
                completion(ApiResult.NOT_REACHED, null, error?.description())
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            if (invoked) return@launch
            val error = ApiError.NETWORK_ERROR
            completion(ApiResult.NOT_REACHED, null, error?.description())
        }
    }
}

/**
 * Replies to inviteId with accept and an optional vision permission. Only the result and an error
 * description come back, and the body's data is not forwarded.
 */
fun ApiHelper.replyInvite(
    inviteId: String,
    accept: Boolean,
    visionPermission: FriendVisionPermissionParameter?,
    completion: (ApiResult, String?) -> Unit
) {
    val param = ReplyInviteParameter(inviteId, accept, visionPermission)
    val call = service.replyInvite(param)
    GlobalScope.launch(Dispatchers.IO) {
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
