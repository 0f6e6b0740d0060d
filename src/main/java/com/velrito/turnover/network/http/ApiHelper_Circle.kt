/*
 * Extension functions on ApiHelper send circle requests through its Retrofit service: creating and
 * fetching circles, changing a circle's settings, members and managers, and applying to join or
 * resolving a join request. Each function builds the request parameter and Retrofit Call on the
 * caller's thread. It then runs call.execute() synchronously inside a GlobalScope coroutine on
 * Dispatchers.IO and reports through its completion callback, so the callback runs on an IO worker
 * thread, not the main thread. When a body arrives, its status is mapped to an ApiError, any
 * server message replaces that error's text, and the ApiResult comes from getApiResult. A missing
 * body goes to handleResponse, and a thrown exception is logged, with NOT_REACHED reported in both
 * cases.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.common.util.L
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.http.request.AddCircleMembersParameter
import com.velrito.turnover.network.http.request.DeleteCircleMembersParameter
import com.velrito.turnover.network.http.request.JoinCircleParameter
import com.velrito.turnover.network.http.request.ResolveJoinCircleParameter
import com.velrito.turnover.network.http.request.UpdateCircleAnonymousParameter
import com.velrito.turnover.network.http.request.UpdateCircleInfoParameter
import com.velrito.turnover.network.http.request.UpdateCircleJoinTypeParameter
import com.velrito.turnover.network.http.request.UpdateCircleManagersParameter
import com.velrito.turnover.network.http.response.BlankModel
import com.velrito.turnover.network.http.response.CreateResultModel
import com.velrito.turnover.network.http.response.ResolveJoinResultModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.Response

/**
 * Posts the given CircleModel and passes the server's CreateResultModel to completion; the
 * returned Job belongs to GlobalScope, so it is not cancelled with any screen or caller scope.
 */
fun ApiHelper.createCircle(circle: CircleModel, completion: (ApiResult, CreateResultModel?, String?) -> Unit): Job {
    // The Call is created outside the try, so an exception while building it propagates to the
    // caller of createCircle instead of reaching completion.
    val call = service.createCircle(circle)
    return GlobalScope.launch(Dispatchers.IO) {
        // Tracks whether completion has already run, so that an exception thrown by completion
        // itself is not reported a second time as a network error.
        var invoked = false
        try {
            lateinit var response: Response<ApiResponse<CreateResultModel>>
            // Blocks the IO thread until the server answers; transport and body-parsing failures
            // surface as exceptions and land in the catch block.
            response = call.execute()
            // Retrofit leaves body() null for non-2xx responses, so this branch handles server
            // replies whose JSON envelope was parsed, including ones whose status reports a
            // failure.
            if (response.body() != null) {
                // createError may return null, for example when the status means success, and the
                // safe calls then leave the error description null in the callback.
                val error = ApiError.createError(response.body()!!.status)
                // A non-empty server message overrides the default text of the mapped error, but
                // only if createError produced one; with a null error the message is dropped.
                if (!response.body()!!.message.isNullOrEmpty()) {
                    error?.errorMessage = response.body()!!.message
                }
                // The data is forwarded whatever the status says, so callers must check the
                // ApiResult before trusting it; it may also be null.
                val result = response.body()!!.data
                invoked = true
                // If getApiResult cannot derive a result from the envelope, NOT_REACHED is
                // reported instead.
                completion(getApiResult(response.body()) ?: ApiResult.NOT_REACHED, result, error?.description())
            } else {
                // handleResponse receives the HTTP code and the raw error body text, or an empty
                // string when there is no error body; the string() call reads the whole body on
                // this IO thread.
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                // The flag is set before the call, so an exception inside completion is only
                // logged, never turned into a second callback.
                completion(ApiResult.NOT_REACHED, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            // The tag groups these logs with other HTTP failures; an exception without a message
            // logs the placeholder text.
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            // Exits the coroutine without invoking completion again when the exception came from
            // the callback.
            if (invoked) return@launch
            // Reached for failures before any callback, such as connection errors, timeouts or an
            // unparseable body, which are all reported as NETWORK_ERROR with no data.
            completion(ApiResult.NOT_REACHED, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}



/**
 * Fetches one circle by cid and passes the parsed CircleModel, or null, to completion along the
 * same body, no-body and exception paths as createCircle.
 */
fun ApiHelper.getCircle(cid: String, completion: (ApiResult, CircleModel?, String?) -> Unit): Job {
    val call = service.getCircle(cid)
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            lateinit var response: Response<ApiResponse<CircleModel>>
            response = call.execute()
            if (response.body() != null) {
                val error = ApiError.createError(response.body()!!.status)
                if (!response.body()!!.message.isNullOrEmpty()) {
                    error?.errorMessage = response.body()!!.message
                }
                val result = response.body()!!.data
                invoked = true
                completion(getApiResult(response.body()) ?: ApiResult.NOT_REACHED, result, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}


/**
 * Loads every circle visible to the session; the list may be null when the envelope carries no
 * data, and unlike its siblings this function returns Unit.
 */
fun ApiHelper.getAllCircle(completion: (ApiResult, List<CircleModel>?, String?) -> Unit) {
    val call = service.getAllCircles()
    // The launched Job is not returned, so callers cannot cancel or join this request and only
    // learn of its end through completion.
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            lateinit var response: Response<ApiResponse<List<CircleModel>>>
            response = call.execute()
            if (response.body() != null) {
                val error = ApiError.createError(response.body()!!.status)
                if (!response.body()!!.message.isNullOrEmpty()) {
                    error?.errorMessage = response.body()!!.message
                }
                val result = response.body()!!.data
                invoked = true
                completion(getApiResult(response.body()) ?: ApiResult.NOT_REACHED, result, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}



/**
 * Sends the new name and avatar for circle cid; either may be null and is passed unchanged into
 * UpdateCircleInfoParameter, so how a null field is treated depends on that class and the server.
 */
fun ApiHelper.updateCircle(name: String?, avatar: String?, cid: String, completion: (ApiResult, String?) -> Unit): Job {
    val para = UpdateCircleInfoParameter(name, avatar)
    val call = service.updateCircle(cid, para)
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            // BlankModel marks an envelope with no useful data, so completion gets only the result
            // and an error description.
            lateinit var response: Response<ApiResponse<BlankModel>>
            response = call.execute()
            if (response.body() != null) {
                val error = ApiError.createError(response.body()!!.status)
                if (!response.body()!!.message.isNullOrEmpty()) {
                    error?.errorMessage = response.body()!!.message
                }
                invoked = true
                // Only the result and error text are reported; any data in the envelope is
                // ignored.
                completion(getApiResult(response.body()) ?: ApiResult.NOT_REACHED, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}


/**
 * Changes the circle's join type through the same service.updateCircle call as updateCircle, with
 * a body holding only the join type integer.
 */
fun ApiHelper.updateCircleJoinType(joinType: Int, cid: String, completion: (ApiResult, String?) -> Unit): Job {
    val para = UpdateCircleJoinTypeParameter(joinType)
    val call = service.updateCircle(cid, para)
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            lateinit var response: Response<ApiResponse<BlankModel>>
            response = call.execute()
            if (response.body() != null) {
                val error = ApiError.createError(response.body()!!.status)
                if (!response.body()!!.message.isNullOrEmpty()) {
                    error?.errorMessage = response.body()!!.message
                }
                invoked = true
                // The join type is not checked here; a value the server rejects comes back as a
                // failing status and its message through error.
                completion(getApiResult(response.body()) ?: ApiResult.NOT_REACHED, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}



/**
 * Changes the circle's anonymous setting through service.updateCircle, with a body holding only
 * anonymousType; the integer is passed through unchecked.
 */
fun ApiHelper.updateCircleAnonymous(anonymousType: Int, cid: String, completion: (ApiResult, String?) -> Unit): Job {
    val para = UpdateCircleAnonymousParameter(anonymousType)
    val call = service.updateCircle(cid, para)
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            lateinit var response: Response<ApiResponse<BlankModel>>
            response = call.execute()
            if (response.body() != null) {
                val error = ApiError.createError(response.body()!!.status)
                if (!response.body()!!.message.isNullOrEmpty()) {
                    error?.errorMessage = response.body()!!.message
                }
                invoked = true
                // As with the other update calls, the caller must compare the ApiResult to see
                // whether the new setting took effect.
                completion(getApiResult(response.body()) ?: ApiResult.NOT_REACHED, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}



/**
 * Adds the listed member IDs to circle cid; unlike the update calls, cid travels inside the
 * request body alongside the member list.
 */
fun ApiHelper.addCircleMembers(members: List<String>, cid: String, completion: (ApiResult, String?) -> Unit): Job {
    val para = AddCircleMembersParameter(cid, members)
    // The list is passed as given, so duplicates or an empty list reach the server unchanged and
    // any rejection comes back through the envelope.
    val call = service.addCircleMembers(para)
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            lateinit var response: Response<ApiResponse<BlankModel>>
            response = call.execute()
            if (response.body() != null) {
                val error = ApiError.createError(response.body()!!.status)
                if (!response.body()!!.message.isNullOrEmpty()) {
                    error?.errorMessage = response.body()!!.message
                }
                invoked = true
                completion(getApiResult(response.body()) ?: ApiResult.NOT_REACHED, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * Removes the listed member IDs from circle cid, with cid and members sent together in
 * DeleteCircleMembersParameter.
 */
fun ApiHelper.deleteCircleMembers(members: List<String>, cid: String, completion: (ApiResult, String?) -> Unit): Job {
    val para = DeleteCircleMembersParameter(cid, members)
    val call = service.deleteCircleMembers(para)
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            lateinit var response: Response<ApiResponse<BlankModel>>
            response = call.execute()
            if (response.body() != null) {
                val error = ApiError.createError(response.body()!!.status)
                if (!response.body()!!.message.isNullOrEmpty()) {
                    error?.errorMessage = response.body()!!.message
                }
                invoked = true
                // A partial removal cannot be reported separately, since only the result and one
                // error text reach completion.
                completion(getApiResult(response.body()) ?: ApiResult.NOT_REACHED, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}


/**
 * Sends the manager ID list for circle cid; cid is passed to the service call separately, and only
 * the list goes in the body.
 */
fun ApiHelper.updateCircleManagers(managers: List<String>, cid: String, completion: (ApiResult, String?) -> Unit): Job {
    val para = UpdateCircleManagersParameter(managers)
    // The whole list goes to the server in one request, so callers pass the full set of managers
    // they want, not just the changes.
    val call = service.updateCircleManagers(cid, para)
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            lateinit var response: Response<ApiResponse<BlankModel>>
            response = call.execute()
            if (response.body() != null) {
                val error = ApiError.createError(response.body()!!.status)
                if (!response.body()!!.message.isNullOrEmpty()) {
                    error?.errorMessage = response.body()!!.message
                }
                invoked = true
                completion(getApiResult(response.body()) ?: ApiResult.NOT_REACHED, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}



/**
 * Applies to join circleId with optional request text; isStranger is forwarded unchanged in
 * JoinCircleParameter, and the reply's CircleModel, which may be null, reaches completion.
 */
fun ApiHelper.applyToJoinCircle(content: String?, circleId: String, isStranger: Boolean, completion: (ApiResult, CircleModel?, String?) -> Unit): Job {
    val para = JoinCircleParameter(circleId, content, isStranger)
    val call = service.applyToJoinCircle(para)
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            lateinit var response: Response<ApiResponse<CircleModel>>
            response = call.execute()
            if (response.body() != null) {
                val error = ApiError.createError(response.body()!!.status)
                if (!response.body()!!.message.isNullOrEmpty()) {
                    error?.errorMessage = response.body()!!.message
                }
                val result = response.body()!!.data
                invoked = true
                // The CircleModel is passed even when the status reports a failure, so the
                // ApiResult decides whether the join data is usable.
                completion(getApiResult(response.body()) ?: ApiResult.NOT_REACHED, result, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}



/**
 * Answers a join request by sending its id and the integer resolve decision, and passes the
 * server's ResolveJoinResultModel to completion.
 */
fun ApiHelper.resolveJoinCircle(id: String, resolve: Int, completion: (ApiResult, ResolveJoinResultModel?, String?) -> Unit): Job {
    val para = ResolveJoinCircleParameter(id, resolve)
    val call = service.resolveJoinCircle(para)
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            lateinit var response: Response<ApiResponse<ResolveJoinResultModel>>
            response = call.execute()
            if (response.body() != null) {
                val error = ApiError.createError(response.body()!!.status)
                if (!response.body()!!.message.isNullOrEmpty()) {
                    error?.errorMessage = response.body()!!.message
                }
                val result = response.body()!!.data
                invoked = true
                // Data, result and error text come from the same envelope, so a failing status can
                // still arrive with a non-null result.
                completion(getApiResult(response.body()) ?: ApiResult.NOT_REACHED, result, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            // Data is null on this path, since no envelope was parsed before the exception.
            completion(ApiResult.NOT_REACHED, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}
