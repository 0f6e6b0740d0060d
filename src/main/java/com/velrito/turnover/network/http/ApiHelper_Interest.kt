/*
 * Wraps the interest endpoints of the service in callback functions on ApiHelper, and every
 * function follows the same path. It builds the request parameter and the Retrofit Call on the
 * caller's thread, then runs the Call synchronously inside a GlobalScope coroutine on
 * Dispatchers.IO. A converted body becomes an ApiResult through getApiResult plus an error
 * description from ApiError.createError. A missing body goes through handleResponse and reports
 * RESPONSE_ERROR, and an exception thrown before the callback reports NETWORK_ERROR. A local
 * invoked flag in each request keeps the completion to at most one call, and because GlobalScope
 * is used, no lifecycle cancels these requests, so a completion can arrive after its caller is
 * gone.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.common.util.L
import com.velrito.turnover.model.interest.InterestMemberInfo
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.network.http.request.AddCircleMembersParameter
import com.velrito.turnover.network.http.request.DeleteCircleMembersParameter
import com.velrito.turnover.network.http.request.UpdateCircleInfoParameter
import com.velrito.turnover.network.http.request.UpdateInterestBannedParameter
import com.velrito.turnover.network.http.request.UpdateMyInterestInfoParameter
import com.velrito.turnover.network.http.response.BlankModel
import com.velrito.turnover.network.http.response.CheckInterestResultModel
import com.velrito.turnover.network.http.response.CreateResultModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call

/**
 * Reports success as a plain Boolean: only an ApiResult of SUCCESSFUL gives true, so NOT_REACHED
 * arrives as false like any other result, and the list is whatever body.data held, which can be
 * null even when the flag is true.
 */
fun ApiHelper.searchInterest(
    keyword: String,
    completion: (Boolean, List<InterestModel>?, String?) -> Unit
) {
    // The Call is created here, before the launch, so the service method runs on the caller's
    // thread; a Retrofit Call can be executed only once, so each invocation of this function
    // builds its own.
    val call: Call<ApiResponse<List<InterestModel>>> = service.searchInterest(keyword)
    GlobalScope.launch(Dispatchers.IO) {
        // msg is never reassigned, so every "?: msg" fallback below yields null: when there is no
        // ApiError description, the callback receives a null message.
        val msg: String? = null
        var invoked = false
        try {
            // execute() blocks this IO thread until the server answers; a connection failure
            // throws an IOException, which lands in the catch and is reported as NETWORK_ERROR
            // with a null list.
            val response = call.execute()
            // Retrofit supplies a body only for a successful HTTP status whose payload was
            // converted; other statuses leave it null and take the else branch.
            val body = response.body()
            if (body != null) {
                // The server's message is stored only on an error that createError actually
                // returned; if createError gives null, error?.description() is null and
                // body.message never reaches the callback, even when it is non-empty.
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty()) {
                    error?.errorMessage = body.message
                }
                val result = body.data
                // A null from getApiResult is reported as NOT_REACHED, never as SUCCESSFUL, so a
                // body with data still counts as a failure in that case.
                val apiResult = getApiResult(body) ?: ApiResult.NOT_REACHED
                // completion runs on the IO dispatcher thread, not the main thread, so callers
                // that touch UI must switch threads themselves. It is called inside the try, so if
                // completion itself throws, the catch below only logs the exception.
                invoked = true
                completion.invoke(apiResult == ApiResult.SUCCESSFUL, result, error?.description() ?: msg)
            } else {
                // string() consumes the error body stream, so it is read once here and handed with
                // the HTTP code to handleResponse before RESPONSE_ERROR is reported; if reading or
                // handleResponse throws, invoked is still false and the catch reports
                // NETWORK_ERROR instead.
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                val error = ApiError.RESPONSE_ERROR
                invoked = true
                // The comparison of NOT_REACHED with SUCCESSFUL supplies the success flag, false
                // as long as the two constants differ; the catch below uses the same expression.
                completion.invoke(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, null, error?.description() ?: msg)
            }
        } catch (error: Exception) {
            // Only Exception subclasses are caught here; a Throwable that is not an Exception
            // leaves the coroutine without any callback.
            L.e("[HTTP]", error.localizedMessage ?: "UNKNOWN EXCEPTION")
            error.printStackTrace()
            if (invoked) return@launch
            val err = ApiError.NETWORK_ERROR
            completion.invoke(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, null, err?.description() ?: msg)
        }
    }
}

/**
 * The caller receives the ApiResult itself rather than a success flag, so NOT_REACHED stays
 * distinguishable from other outcomes.
 */
fun ApiHelper.getRecommendInterest(
    completion: (ApiResult, List<InterestModel>?, String?) -> Unit
) {
    val call: Call<ApiResponse<List<InterestModel>>> = service.getRecommendInterest()
    GlobalScope.launch(Dispatchers.IO) {
        val msg: String? = null
        // Traced: if execute throws, invoked is false and the catch calls completion with
        // NOT_REACHED and NETWORK_ERROR's description; if the completion throws, invoked is
        // already true and the catch returns after logging, so the caller sees exactly one
        // callback either way.
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty()) {
                    error?.errorMessage = body.message
                }
                val result = body.data
                val apiResult = getApiResult(body) ?: ApiResult.NOT_REACHED
                invoked = true
                // data is forwarded as is, so a SUCCESSFUL result may still come with a null list.
                completion.invoke(apiResult, result, error?.description() ?: msg)
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                val error = ApiError.RESPONSE_ERROR
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, null, error?.description() ?: msg)
            }
        } catch (error: Exception) {
            L.e("[HTTP]", error.localizedMessage ?: "UNKNOWN EXCEPTION")
            error.printStackTrace()
            if (invoked) return@launch
            val err = ApiError.NETWORK_ERROR
            completion.invoke(ApiResult.NOT_REACHED, null, err?.description() ?: msg)
        }
    }
}

/**
 * Hands back two separate Booleans: the first says whether the request succeeded, and the second
 * is the result field of CheckInterestResultModel.
 */
fun ApiHelper.checkInterest(
    name: String,
    completion: (Boolean, Boolean?, String?) -> Unit
) {
    val call: Call<ApiResponse<CheckInterestResultModel>> = service.checkInterest(name)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty()) {
                    error?.errorMessage = body.message
                }
                // result is null whenever data was absent, so a null second value means no answer
                // rather than false; this function has no msg fallback, but the message is still
                // null when no error exists.
                val result = body.data
                val apiResult = getApiResult(body) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(
                    apiResult == ApiResult.SUCCESSFUL,
                    result?.result,
                    error?.description()
                )
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                val error = ApiError.RESPONSE_ERROR
                invoked = true
                // A missing body gives false for the request and null for the check, so callers
                // must test the first flag before reading the second.
                completion.invoke(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, null, error?.description())
            }
        } catch (error: Exception) {
            L.e("[HTTP]", error.localizedMessage ?: "UNKNOWN EXCEPTION")
            error.printStackTrace()
            if (invoked) return@launch
            val err = ApiError.NETWORK_ERROR
            completion.invoke(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, null, err?.description())
        }
    }
}

/**
 * The InterestModel is passed unchanged to service.createInterest, and the CreateResultModel from
 * data is handed back without checks; it can be null even with SUCCESSFUL.
 */
fun ApiHelper.createInterest(
    interest: InterestModel,
    completion: (ApiResult, CreateResultModel?, String?) -> Unit
) {
    val call: Call<ApiResponse<CreateResultModel>> = service.createInterest(interest)
    GlobalScope.launch(Dispatchers.IO) {
        val msg: String? = null
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty()) {
                    error?.errorMessage = body.message
                }
                val result = body.data
                val apiResult = getApiResult(body) ?: ApiResult.NOT_REACHED
                invoked = true
                // Both the result and the message come straight from the body, so a failed status
                // can still deliver a non-null CreateResultModel if the server sent one.
                completion.invoke(apiResult, result, error?.description() ?: msg)
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                val error = ApiError.RESPONSE_ERROR
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, null, error?.description() ?: msg)
            }
        } catch (error: Exception) {
            L.e("[HTTP]", error.localizedMessage ?: "UNKNOWN EXCEPTION")
            error.printStackTrace()
            if (invoked) return@launch
            val err = ApiError.NETWORK_ERROR
            completion.invoke(ApiResult.NOT_REACHED, null, err?.description() ?: msg)
        }
    }
}

/**
 * byId is passed straight to service.getInterest with no check, so an empty id still produces a
 * request.
 */
fun ApiHelper.getInterest(
    byId: String,
    completion: (ApiResult, InterestModel?, String?) -> Unit
) {
    val call: Call<ApiResponse<InterestModel>> = service.getInterest(byId)
    GlobalScope.launch(Dispatchers.IO) {
        val msg: String? = null
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty()) {
                    error?.errorMessage = body.message
                }
                val result = body.data
                val apiResult = getApiResult(body) ?: ApiResult.NOT_REACHED
                invoked = true
                // When a body parses but data is null, the callback gets the computed ApiResult
                // with a null model rather than NOT_REACHED.
                completion.invoke(apiResult, result, error?.description() ?: msg)
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                val error = ApiError.RESPONSE_ERROR
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, null, error?.description() ?: msg)
            }
        } catch (error: Exception) {
            L.e("[HTTP]", error.localizedMessage ?: "UNKNOWN EXCEPTION")
            error.printStackTrace()
            if (invoked) return@launch
            val err = ApiError.NETWORK_ERROR
            completion.invoke(ApiResult.NOT_REACHED, null, err?.description() ?: msg)
        }
    }
}

/**
 * Takes no arguments; like getRecommendInterest, it passes the full ApiResult and the list as
 * received.
 */
fun ApiHelper.getAllInterests(
    completion: (ApiResult, List<InterestModel>?, String?) -> Unit
) {
    val call: Call<ApiResponse<List<InterestModel>>> = service.getAllInterests()
    GlobalScope.launch(Dispatchers.IO) {
        val msg: String? = null
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty()) {
                    error?.errorMessage = body.message
                }
                val result = body.data
                val apiResult = getApiResult(body) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(apiResult, result, error?.description() ?: msg)
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                val error = ApiError.RESPONSE_ERROR
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, null, error?.description() ?: msg)
            }
        } catch (error: Exception) {
            L.e("[HTTP]", error.localizedMessage ?: "UNKNOWN EXCEPTION")
            error.printStackTrace()
            if (invoked) return@launch
            val err = ApiError.NETWORK_ERROR
            completion.invoke(ApiResult.NOT_REACHED, null, err?.description() ?: msg)
        }
    }
}

/**
 * name and avatar are both nullable and go into UpdateCircleInfoParameter as given, while id
 * reaches the service as a separate argument.
 */
fun ApiHelper.updateInterest(
    name: String?,
    avatar: String?,
    id: String,
    completion: (ApiResult, String?) -> Unit
) {
    val request = UpdateCircleInfoParameter(name, avatar)
    val call: Call<ApiResponse<BlankModel>> = service.updateInterest(id, request)
    GlobalScope.launch(Dispatchers.IO) {
        val msg: String? = null
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty()) {
                    error?.errorMessage = body.message
                }
                // The BlankModel in data is never read, so this callback carries only the result
                // and the message.
                val apiResult = getApiResult(body) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(apiResult, error?.description() ?: msg)
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                val error = ApiError.RESPONSE_ERROR
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, error?.description() ?: msg)
            }
        } catch (error: Exception) {
            L.e("[HTTP]", error.localizedMessage ?: "UNKNOWN EXCEPTION")
            error.printStackTrace()
            if (invoked) return@launch
            val err = ApiError.NETWORK_ERROR
            completion.invoke(ApiResult.NOT_REACHED, err?.description() ?: msg)
        }
    }
}

fun ApiHelper.addInterestMembers(
    ids: List<String>,
    id: String,
    completion: (ApiResult, String?) -> Unit
) {
    // The parameter takes the interest id first and the member ids second, the reverse of this
    // function's own argument order; an empty ids list is sent unchanged.
    val request = AddCircleMembersParameter(id, ids)
    val call: Call<ApiResponse<BlankModel>> = service.addInterestMembers(request)
    GlobalScope.launch(Dispatchers.IO) {
        val msg: String? = null
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty()) {
                    error?.errorMessage = body.message
                }
                val apiResult = getApiResult(body) ?: ApiResult.NOT_REACHED
                invoked = true
                // Only the ApiResult and message come back; no updated member list is returned, so
                // callers that show members must fetch them again, for example through
                // getInterest.
                completion.invoke(apiResult, error?.description() ?: msg)
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                val error = ApiError.RESPONSE_ERROR
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, error?.description() ?: msg)
            }
        } catch (error: Exception) {
            L.e("[HTTP]", error.localizedMessage ?: "UNKNOWN EXCEPTION")
            error.printStackTrace()
            if (invoked) return@launch
            val err = ApiError.NETWORK_ERROR
            completion.invoke(ApiResult.NOT_REACHED, err?.description() ?: msg)
        }
    }
}

fun ApiHelper.deleteInterestMembers(
    ids: List<String>,
    id: String,
    completion: (ApiResult, String?) -> Unit
) {
    // Builds the parameter in the same order as addInterestMembers: interest id first, then the
    // member ids.
    val request = DeleteCircleMembersParameter(id, ids)
    val call: Call<ApiResponse<BlankModel>> = service.deleteInterestMembers(request)
    GlobalScope.launch(Dispatchers.IO) {
        val msg: String? = null
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty()) {
                    error?.errorMessage = body.message
                }
                val apiResult = getApiResult(body) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(apiResult, error?.description() ?: msg)
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                val error = ApiError.RESPONSE_ERROR
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, error?.description() ?: msg)
            }
        } catch (error: Exception) {
            L.e("[HTTP]", error.localizedMessage ?: "UNKNOWN EXCEPTION")
            error.printStackTrace()
            if (invoked) return@launch
            val err = ApiError.NETWORK_ERROR
            completion.invoke(ApiResult.NOT_REACHED, err?.description() ?: msg)
        }
    }
}

fun ApiHelper.blockInterestMembers(
    ids: List<String>,
    id: String,
    completion: (ApiResult, InterestModel?, String?) -> Unit
) {
    // Builds the same DeleteCircleMembersParameter type as deleteInterestMembers but calls the
    // service's blockInterestMembers, and unlike the delete call it hands back the InterestModel
    // found in data.
    val request = DeleteCircleMembersParameter(id, ids)
    val call: Call<ApiResponse<InterestModel>> = service.blockInterestMembers(request)
    GlobalScope.launch(Dispatchers.IO) {
        val msg: String? = null
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty()) {
                    error?.errorMessage = body.message
                }
                val result = body.data
                val apiResult = getApiResult(body) ?: ApiResult.NOT_REACHED
                invoked = true
                // The returned model is whatever the server put in data; it is forwarded even when
                // the ApiResult is not SUCCESSFUL.
                completion.invoke(apiResult, result, error?.description() ?: msg)
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                val error = ApiError.RESPONSE_ERROR
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, null, error?.description() ?: msg)
            }
        } catch (error: Exception) {
            L.e("[HTTP]", error.localizedMessage ?: "UNKNOWN EXCEPTION")
            error.printStackTrace()
            if (invoked) return@launch
            val err = ApiError.NETWORK_ERROR
            completion.invoke(ApiResult.NOT_REACHED, null, err?.description() ?: msg)
        }
    }
}

fun ApiHelper.updateInterestBanned(
    banned: Map<String, Long>,
    id: String,
    completion: (ApiResult, InterestModel?, String?) -> Unit
) {
    // The banned map travels unchanged into UpdateInterestBannedParameter with the interest id; an
    // empty map is sent as is.
    val request = UpdateInterestBannedParameter(id, banned)
    val call: Call<ApiResponse<InterestModel>> = service.updateInterestBanned(request)
    GlobalScope.launch(Dispatchers.IO) {
        val msg: String? = null
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty()) {
                    error?.errorMessage = body.message
                }
                val result = body.data
                val apiResult = getApiResult(body) ?: ApiResult.NOT_REACHED
                invoked = true
                // The updated InterestModel comes from the response, so callers can replace their
                // copy with it instead of applying the map locally.
                completion.invoke(apiResult, result, error?.description() ?: msg)
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                val error = ApiError.RESPONSE_ERROR
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, null, error?.description() ?: msg)
            }
        } catch (error: Exception) {
            L.e("[HTTP]", error.localizedMessage ?: "UNKNOWN EXCEPTION")
            error.printStackTrace()
            if (invoked) return@launch
            val err = ApiError.NETWORK_ERROR
            completion.invoke(ApiResult.NOT_REACHED, null, err?.description() ?: msg)
        }
    }
}

fun ApiHelper.updateMyInterestInfo(
    info: InterestMemberInfo,
    id: String,
    completion: (ApiResult, InterestModel?, String?) -> Unit
) {
    // info is wrapped with the interest id in UpdateMyInterestInfoParameter, and the InterestModel
    // returned in data is delivered to the callback.
    val request = UpdateMyInterestInfoParameter(id, info)
    val call: Call<ApiResponse<InterestModel>> = service.updateMyInterestInfo(request)
    GlobalScope.launch(Dispatchers.IO) {
        val msg: String? = null
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty()) {
                    error?.errorMessage = body.message
                }
                val result = body.data
                val apiResult = getApiResult(body) ?: ApiResult.NOT_REACHED
                invoked = true
                completion.invoke(apiResult, result, error?.description() ?: msg)
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                val error = ApiError.RESPONSE_ERROR
                invoked = true
                // On a missing body, the callback gets NOT_REACHED with a null model after
                // handleResponse has seen the HTTP code and error text.
                completion.invoke(ApiResult.NOT_REACHED, null, error?.description() ?: msg)
            }
        } catch (error: Exception) {
            L.e("[HTTP]", error.localizedMessage ?: "UNKNOWN EXCEPTION")
            error.printStackTrace()
            if (invoked) return@launch
            val err = ApiError.NETWORK_ERROR
            completion.invoke(ApiResult.NOT_REACHED, null, err?.description() ?: msg)
        }
    }
}
