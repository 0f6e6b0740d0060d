/*
 * Extension functions on ApiHelper that each run one blocking service call on Dispatchers.IO
 * inside GlobalScope and report the outcome through a callback, which therefore runs on an IO
 * worker thread. All five follow one path. A body present means an ApiError is built from the
 * status, the server message is attached, and the data is cast to the expected type. A missing
 * body goes to handleResponse with the HTTP code and error text. Exceptions are logged and
 * answered with failure values.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.common.util.L
import com.velrito.turnover.manager.chat.LinkModel
import com.velrito.turnover.network.http.request.ComplaintModel
import com.velrito.turnover.network.http.request.FeedbackParameter
import com.velrito.turnover.network.http.request.ResolvingURLParameter
import com.velrito.turnover.network.http.response.BlankModel
import com.velrito.turnover.network.http.response.URIResultModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Returns the launched Job so the caller can cancel it; completion gets the server data as a
 * String, or null on any failure.
 */
fun ApiHelper.getUploadUrl(completion: (url: String?) -> Unit): Job {
    val call = service.getUploadUrl()
    val job = GlobalScope.launch(Dispatchers.IO) {
        // Set just before completion runs, so that if completion itself throws, the catch block
        // does not call it a second time with null.
        var invoked = false
        try {
            // Blocks the IO thread until the server answers; an IOException here reaches the catch
            // with invoked still false, so completion gets null.
            val response = call.execute()
            val apiResponse = response.body()
            if (apiResponse != null) {
                // apiError stays null when createError maps the status to no error, and then the
                // message is not attached anywhere.
                val apiError = ApiError.createError(apiResponse.status)

                val msg = apiResponse.message
                if (!msg.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = apiResponse.message
                }

                // If the payload is not a String, the cast throws ClassCastException before
                // invoked is set, so the catch reports null instead.
                val data = apiResponse.data as String?
                invoked = true
                completion(data)
            } else {
                // Reached when the response has no body, as with a non-2xx reply; a missing error
                // body becomes an empty string.
                handleResponse(response.code(), response.errorBody()?.string().orEmpty())
                invoked = true
                completion(null)
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(null)
        }
    }
    return job
}

/**
 * Same flow as getUploadUrl, but the id is sent with the request and the payload is expected as a
 * URIResultModel.
 */
fun ApiHelper.getSocketUrl(id: String, completion: (url: URIResultModel?) -> Unit): Job {
    val call = service.getSocketUrl(id)
    val job = GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val apiResponse = response.body()
            if (apiResponse != null) {
                val apiError = ApiError.createError(apiResponse.status)

                val msg = apiResponse.message
                if (!msg.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = apiResponse.message
                }

                val data = apiResponse.data as URIResultModel?
                invoked = true
                completion(data)
            } else {
                handleResponse(response.code(), response.errorBody()?.string().orEmpty())
                invoked = true
                completion(null)
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(null)
        }
    }
    return job
}

/**
 * Returns Unit rather than a Job, so this request cannot be cancelled by the caller.
 */
fun ApiHelper.submit(feedback: FeedbackParameter, completion: (result: ApiResult, errMsg: String?) -> Unit) { val call = service.submit(feedback)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val apiResponse = response.body()
            if (apiResponse != null) {
                val apiError = ApiError.createError(apiResponse.status)

                val msg = apiResponse.message
                if (!msg.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = apiResponse.message
                }

                // Only the cast matters here: a payload of another type throws and ends in the
                // NETWORK_ERROR branch.
                val data = apiResponse.data as BlankModel?

                val result = apiResponse.getApiResult() ?: ApiResult.NOT_REACHED
                invoked = true
                // errMsg is the description of the status-derived error; it is null when the
                // status produced no ApiError.
                completion(result, apiError?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string().orEmpty())
                invoked = true
                // A reply without a body is reported as RESPONSE_ERROR, while thrown exceptions
                // below are reported as NETWORK_ERROR.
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
 * Same flow as the feedback overload, sending a ComplaintModel instead.
 */
fun ApiHelper.submit(complaint: ComplaintModel, completion: (result: ApiResult, errMsg: String?) -> Unit) {
    val call = service.submit(complaint)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val apiResponse = response.body()
            if (apiResponse != null) {
                val apiError = ApiError.createError(apiResponse.status)

                val msg = apiResponse.message
                if (!msg.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = apiResponse.message
                }

                val data = apiResponse.data as BlankModel?

                val result = apiResponse.getApiResult() ?: ApiResult.NOT_REACHED
                invoked = true
                completion(result, apiError?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string().orEmpty())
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
 * Wraps the link in a ResolvingURLParameter for the request, and every completion path hands the
 * original link back so the caller can match the answer to its request.
 */
fun ApiHelper.resolvingURL(link: String, completion: (linkModel: LinkModel?, errMsg: String?, url: String?) -> Unit): Job {
    val parameter = ResolvingURLParameter(link)
    val call = service.parseLink(parameter)
    val job = GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val apiResponse = response.body()
            if (apiResponse != null) {
                val apiError = ApiError.createError(apiResponse.status)

                val msg = apiResponse.message
                if (!msg.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = apiResponse.message
                }

                val data = apiResponse.data as LinkModel?
                invoked = true
                // On a successful reply, linkModel may still be null if the payload was null, and
                // errMsg carries any status error alongside it.
                completion(data, apiError?.description(), link)
            } else {
                handleResponse(response.code(), response.errorBody()?.string().orEmpty())
                invoked = true
                completion(null, ApiError.RESPONSE_ERROR?.description(), link)
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(null, ApiError.NETWORK_ERROR?.description(), link)
        }
    }
    return job
}
