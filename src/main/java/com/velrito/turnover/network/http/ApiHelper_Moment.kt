/*
 * Extension functions on ApiHelper that run the moment-related calls on `service`: publishing,
 * deleting, commenting on and liking moments, and loading moments and the photo wall. Each
 * function builds its call on the caller's thread, then runs it with a blocking execute() inside a
 * GlobalScope coroutine on Dispatchers.IO, so the request is not tied to any screen's lifecycle. A
 * call can end in one of three ways. A parsed body gives a result from getApiResult, falling back
 * to NOT_REACHED, and an error text from ApiError.createError. A missing body passes the raw error
 * text to handleResponse and reports NOT_REACHED. A thrown exception is logged and reports
 * NOT_REACHED. The local `invoked` flag keeps completion from being called twice when the callback
 * itself throws.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.common.util.L
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.network.http.request.DeleteMomentCommentParameter
import com.velrito.turnover.network.http.request.IDParameter
import com.velrito.turnover.network.http.request.LikeMomentParameter
import com.velrito.turnover.network.http.request.PhotoWallParameter
import com.velrito.turnover.network.http.request.SendMomentCommentParameter
import com.velrito.turnover.network.http.response.BlankModel
import com.velrito.turnover.network.http.response.CreateResultModel
import com.velrito.turnover.network.http.response.GetMomentResultModel
import com.velrito.turnover.network.http.response.GetMomentsResultModel
import com.velrito.turnover.network.http.response.GetPhotoWallResultModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Posts a moment on a background coroutine. completion runs on a Dispatchers.IO thread, never the
 * main thread. It is called once; if completion throws inside the try, the catch below only logs
 * the exception and does not call it a second time.
 */
fun ApiHelper.publish(moment: MomentModel, completion: (result: ApiResult, data: CreateResultModel?, error: String?) -> Unit) {
    // The Call object is created before launching, so any exception thrown while building it
    // reaches the caller directly instead of the catch block below.
    val call = service.publish(moment)
    GlobalScope.launch(Dispatchers.IO) {
        // Set to true just before each completion call, so the catch block can tell a failure
        // inside completion apart from a failure of the request.
        var invoked = false
        try {
            // execute() blocks until the response arrives, which is why it runs on Dispatchers.IO
            // rather than on the caller's thread.
            val response = call.execute()
            val resp = response.body()
            // Retrofit's body() is null for a non-2xx status or an empty body, so HTTP-level
            // failures go to the else branch.
            if (resp != null) {
                // createError may return null, and then the error string passed to completion is
                // null as well, even when the server sent a message.
                val error = ApiError.createError(resp.status)
                if (!resp.message.isNullOrEmpty()) {
                    // The server's message replaces the default error text only when it is
                    // non-empty, so a blank message keeps the predefined description.
                    error?.errorMessage = resp.message
                }
                // The cast is unchecked until it runs; if data has a different runtime type, the
                // ClassCastException reaches the catch with invoked still false and is reported as
                // NETWORK_ERROR.
                val data = resp.data as CreateResultModel?
                val apiResult = getApiResult(resp) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(apiResult, data, error?.description())
            } else {
                // The status code and the raw error body text are handed to handleResponse before
                // the caller is told; a missing error body becomes "".
                val code = response.code()
                val body = response.errorBody()
                val respString = body?.string() ?: ""
                handleResponse(code, respString)
                invoked = true
                // A missing body always maps to NOT_REACHED with the RESPONSE_ERROR text, whatever
                // the HTTP code was.
                completion.invoke(ApiResult.NOT_REACHED, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            // localizedMessage can be null, for example for exceptions created without a message,
            // so a fixed text is logged instead.
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            // If completion already ran and then threw, the coroutine ends here instead of
            // reporting a second, misleading network error.
            if (invoked) return@launch
            // Any exception thrown before completion ran, such as an I/O timeout or a failed cast,
            // is reported as NETWORK_ERROR with null data.
            completion.invoke(ApiResult.NOT_REACHED, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * Deletes one moment by id, and reports only the result and an error text to completion, on an IO
 * thread.
 */
fun ApiHelper.deleteMoment(
    id: String,
    completion: (result: ApiResult, error: String?) -> Unit
) {
    // The id is wrapped in IDParameter so it is sent as a request object instead of a bare string.
    val call = service.deleteMoment(IDParameter(id = id))
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val resp = response.body()
            if (resp != null) {
                val error = ApiError.createError(resp.status)
                if (!resp.message.isNullOrEmpty()) {
                    error?.errorMessage = resp.message
                }
                val data = resp.data as BlankModel?
                val apiResult = getApiResult(resp) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(apiResult, error?.description())
            } else {
                val code = response.code()
                val body = response.errorBody()
                val respString = body?.string() ?: ""
                handleResponse(code, respString)
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            // Same guard as in publish: once completion has been called, an exception only gets
            // logged.
            if (invoked) return@launch
            completion.invoke(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * Deletes one comment, addressed by both its moment id and its comment id, and follows the same
 * three-way reporting as deleteMoment.
 */
fun ApiHelper.deleteMomentComment(
    mId: String,
    cId: String,
    completion: (result: ApiResult, error: String?) -> Unit
) {
    // Both ids travel together in one DeleteMomentCommentParameter, and mId maps to momentId.
    val call = service.deleteMomentComment(DeleteMomentCommentParameter(momentId = mId, commentId = cId))
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val resp = response.body()
            if (resp != null) {
                val error = ApiError.createError(resp.status)
                if (!resp.message.isNullOrEmpty()) {
                    error?.errorMessage = resp.message
                }
                val data = resp.data as BlankModel?
                val apiResult = getApiResult(resp) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(apiResult, error?.description())
            } else {
                val code = response.code()
                val body = response.errorBody()
                val respString = body?.string() ?: ""
                handleResponse(code, respString)
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion.invoke(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * Loads the photo wall for the given parameter. No error text is passed back, so a server error,
 * an HTTP error and an exception all look the same to the caller: a result (NOT_REACHED for the
 * last two) with possibly null data.
 */
fun ApiHelper.getPhotoWall(
    parameter: PhotoWallParameter,
    completion: (result: ApiResult, data: GetPhotoWallResultModel?)->Unit
) {
    val call = service.getPhotoWall(parameter)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val resp = response.body()
            if (resp != null) {
                val error = ApiError.createError(resp.status)
                if (!resp.message.isNullOrEmpty()) {
                    error?.errorMessage = resp.message
                }
                // Data is forwarded even when createError produced an error, so callers should
                // check the result before using it.
                val data = resp.data as GetPhotoWallResultModel?
                val apiResult = getApiResult(resp) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(apiResult, data)
            } else {
                val code = response.code()
                val body = response.errorBody()
                val respString = body?.string() ?: ""
                handleResponse(code, respString)
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, null)
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion.invoke(ApiResult.NOT_REACHED, null)
        }
    }
}

/**
 * Loads a page of moments around a timestamp cursor, optionally only those from one sender.
 */
fun ApiHelper.getMoments(
    time: Long,
    after: Boolean,
    count: Int,
    sender: String? = null,
    completion: (result: ApiResult, data: GetMomentsResultModel?)->Unit
) {
    // `after` becomes mode 1 and otherwise mode 0. For example, getMoments(t, after = true, count
    // = 20) sends user = null, count = 20, mode = 1, timestamp = t.
    val call = service.getMoments(
        user = sender,
        count = count,
        mode = if (after) 1 else 0,
        timestamp = time
    )
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val resp = response.body()
            if (resp != null) {
                val error = ApiError.createError(resp.status)
                if (!resp.message.isNullOrEmpty()) {
                    error?.errorMessage = resp.message
                }
                // Data is passed to completion even when the status maps to an error, so callers
                // must check the result first.
                val data = resp.data as GetMomentsResultModel?
                val apiResult = getApiResult(resp) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(apiResult, data)
            } else {
                val code = response.code()
                val body = response.errorBody()
                val respString = body?.string() ?: ""
                handleResponse(code, respString)
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, null)
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion.invoke(ApiResult.NOT_REACHED, null)
        }
    }
}

/**
 * Fetches a single moment, with the id passed to service.getMoment as it is and no wrapper
 * parameter.
 */
fun ApiHelper.getMoment(
    id: String,
    completion: (result: ApiResult, data: GetMomentResultModel?)->Unit
) {
    val call = service.getMoment(id)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val resp = response.body()
            if (resp != null) {
                val error = ApiError.createError(resp.status)
                if (!resp.message.isNullOrEmpty()) {
                    error?.errorMessage = resp.message
                }
                val data = resp.data as GetMomentResultModel?
                val apiResult = getApiResult(resp) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(apiResult, data)
            } else {
                val code = response.code()
                val body = response.errorBody()
                val respString = body?.string() ?: ""
                handleResponse(code, respString)
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, null)
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion.invoke(ApiResult.NOT_REACHED, null)
        }
    }
}

/**
 * Posts a comment and reports the created-item result, data and error text, following the same
 * pattern as publish.
 */
fun ApiHelper.sendMomentComment(
    comment: CommentModel,
    completion: (result: ApiResult, data: CreateResultModel?, error: String?) -> Unit
) {
    // The moment id is taken from comment.targetId, so the comment must already carry the id of
    // the moment it belongs to.
    val call = service.sendMomentComment(SendMomentCommentParameter(comment, momentId = comment.targetId))
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val resp = response.body()
            if (resp != null) {
                val error = ApiError.createError(resp.status)
                if (!resp.message.isNullOrEmpty()) {
                    error?.errorMessage = resp.message
                }
                val data = resp.data as CreateResultModel?
                val apiResult = getApiResult(resp) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(apiResult, data, error?.description())
            } else {
                val code = response.code()
                val body = response.errorBody()
                val respString = body?.string() ?: ""
                handleResponse(code, respString)
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion.invoke(ApiResult.NOT_REACHED, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * Sets or clears a like on a moment; the same call handles both directions.
 */
fun ApiHelper.likeMoment(
    momentId: String,
    like: Boolean,
    completion: (result: ApiResult, data: CreateResultModel?, error: String?) -> Unit
) {
    // like = true sends mode 1 and like = false sends mode 0, so unliking a moment is the same
    // request with a different mode.
    val call = service.likeMoment(LikeMomentParameter(
        mode = if (like) 1 else 0,
        momentId = momentId
    ))
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val resp = response.body()
            if (resp != null) {
                val error = ApiError.createError(resp.status)
                if (!resp.message.isNullOrEmpty()) {
                    error?.errorMessage = resp.message
                }
                val data = resp.data as CreateResultModel?
                val apiResult = getApiResult(resp) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(apiResult, data, error?.description())
            } else {
                val code = response.code()
                val body = response.errorBody()
                val respString = body?.string() ?: ""
                handleResponse(code, respString)
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            // Once completion has run, a later exception is only logged and does not produce a
            // second callback.
            if (invoked) return@launch
            completion.invoke(ApiResult.NOT_REACHED, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}
