/*
 * Account HTTP calls written as ApiHelper extensions: each builds a request from service on the
 * calling thread, executes it synchronously inside GlobalScope.launch(Dispatchers.IO) and reports
 * through a completion callback, which therefore runs on an IO thread. A response with a body is
 * mapped through getApiResult and ApiError.createError. One without a body goes to handleResponse
 * and is reported as NOT_REACHED with RESPONSE_ERROR, and any exception is logged and reported as
 * NOT_REACHED with NETWORK_ERROR. A local flag set just before each callback keeps the catch block
 * from calling completion twice.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.common.util.L
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.model.account.AccountModel
import com.velrito.turnover.network.http.request.LoginParameter
import com.velrito.turnover.network.http.request.RegisterParameter
import com.velrito.turnover.network.http.request.RegisterTokenParameter
import com.velrito.turnover.network.http.request.SendSmsParameter
import com.velrito.turnover.network.http.request.UpdateAccountInfoParameter
import com.velrito.turnover.network.http.request.UpdateSearchMeParameter
import com.velrito.turnover.network.http.response.BioVerifyTokenResultModel
import com.velrito.turnover.network.http.response.BlankModel
import com.velrito.turnover.network.http.response.LoginResultModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Requests a login code for phone. Completion gets an ApiResult that is never null, because
 * NOT_REACHED replaces a null getApiResult, plus an error description or null. Cancelling the
 * returned Job before the coroutine starts skips the request, but once it is running the body has
 * no suspension point and runs to the end.
 */
fun ApiHelper.sendLoginCode(phone: String, completion: (ApiResult, String?)->Unit): Job {
    // Only the call object is built here; nothing goes on the network until execute runs on the IO
    // thread.
    val call = service.sendLoginCode(SendSmsParameter(phone))
    return GlobalScope.launch(Dispatchers.IO) {
        // Set right before completion so that an exception thrown from inside the callback, which
        // lands in the catch below, does not trigger a second NETWORK_ERROR callback.
        var completed = false
        try {
            val resp = call.execute()
            val body = resp.body()
            if (body != null) {
                // createError maps the body's status to an ApiError or to null, and null leads to
                // a null description in the callback.
                val apiError = ApiError.createError(body.status)
                // The server's message replaces the error text only when both exist; a null or
                // empty message leaves the error as createError built it.
                if (!body.message.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = body.message
                }
                val result = body.data as BlankModel?
                val apiResult = getApiResult(body)
                completed = true
                // Example: a null getApiResult with a status that createError maps to null yields
                // completion(NOT_REACHED, null).
                completion(apiResult ?: ApiResult.NOT_REACHED, apiError?.description())
            } else {
                // With no body, handleResponse gets the HTTP code and the raw error text, or an
                // empty string when there is none. The caller only sees RESPONSE_ERROR, not the
                // code.
                handleResponse(resp.code(), resp.errorBody()?.string() ?: "")
                completed = true
                completion(ApiResult.NOT_REACHED, (ApiError.RESPONSE_ERROR).description())
            }
        }
        catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            // Reached for failures of execute, of reading the body, of the data cast or of the
            // callback itself; only the first three produce a callback here.
            if (!completed) {
                completion(ApiResult.NOT_REACHED, (ApiError.NETWORK_ERROR).description())
            }
        }
    }
}

/**
 * Logs in with phone, code and deviceInfo. Completion gets the parsed LoginResultModel or null, a
 * flag that is true only when getApiResult returns SUCCESSFUL, and an error description or null.
 */
fun ApiHelper.login(phone: String, code: String, deviceInfo: String, completion: (LoginResultModel?, Boolean, String?)->Unit): Job {
    val call = service.login(LoginParameter(phone, code, deviceInfo))
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val resp = call.execute()
            val body = resp.body()
            if (body != null) {
                val apiError = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = body.message
                }
                // If data holds another type, this cast throws before invoked is set, so the catch
                // reports NETWORK_ERROR instead of the server's answer.
                val result = body.data as LoginResultModel?
                val apiResult = getApiResult(body)
                // A null getApiResult compares unequal to SUCCESSFUL, so it counts as failure.
                val success = apiResult == ApiResult.SUCCESSFUL
                invoked = true
                completion(result, success, apiError?.description())
            } else {
                handleResponse(resp.code(), resp.errorBody()?.string() ?: "")
                invoked = true
                // The flag is whatever comparing NOT_REACHED with SUCCESSFUL gives, the same value
                // the success path would compute for a NOT_REACHED result.
                completion(null, ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, (ApiError.RESPONSE_ERROR).description())
            }
        }
        catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            // Leaves the coroutine without a callback when completion has already run and then
            // threw.
            if (invoked) return@launch
            completion(null, ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, (ApiError.NETWORK_ERROR).description())
        }
    }
}

/**
 * Logs out the device named by deviceId. Completion gets a success flag, computed as in login, and
 * an error description or null.
 */
fun ApiHelper.logout(deviceId: String, completion: (Boolean, String?)->Unit): Job {
    // deviceId travels as a separate argument, while the request body is an empty BlankModel.
    val call = service.logout(deviceId, BlankModel())
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val resp = call.execute()
            val body = resp.body()
            if (body != null) {
                val apiError = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = body.message
                }
                val result = body.data as BlankModel?
                val apiResult = getApiResult(body)
                val success = apiResult == ApiResult.SUCCESSFUL
                invoked = true
                completion(success, apiError?.description())
            } else {
                handleResponse(resp.code(), resp.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, (ApiError.RESPONSE_ERROR).description())
            }
        }
        catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, (ApiError.NETWORK_ERROR).description())
        }
    }
}

/**
 * Registers phone with the details in info and with deviceInfo. Unlike login, completion gets the
 * ApiResult itself and the LoginResultModel, which is passed on even when the result is not
 * SUCCESSFUL, so a failure can still arrive with a model.
 */
fun ApiHelper.register(phone: String, info: AccountInfo, deviceInfo: String, completion: (ApiResult, LoginResultModel?, String?)->Unit): Job {
    val call = service.register(RegisterParameter(phone, info, deviceInfo))
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val resp = call.execute()
            val body = resp.body()
            if (body != null) {
                val apiError = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = body.message
                }
                val result = body.data as LoginResultModel?
                val apiResult = getApiResult(body)
                invoked = true
                completion(apiResult ?: ApiResult.NOT_REACHED, result, apiError?.description())
            } else {
                handleResponse(resp.code(), resp.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, null, (ApiError.RESPONSE_ERROR).description())
            }
        }
        catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, null, (ApiError.NETWORK_ERROR).description())
        }
    }
}

/**
 * Sends token, version and device for phone, and token may be null when it is passed into
 * RegisterTokenParameter. Completion gets the result and an error description or null.
 */
fun ApiHelper.registerToken(phone: String, token: String?, version: String, device: String, completion: (ApiResult, String?) -> Unit): Job {
    val call = service.registerToken(phone, RegisterTokenParameter(token, version, device))
    return GlobalScope.launch(Dispatchers.IO){
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val apiError = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = body.message
                }
                val result = body.data as BlankModel? // body's content
                val apiResult = getApiResult(body)
                invoked = true
                completion(apiResult ?: ApiResult.NOT_REACHED, apiError?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, (ApiError.RESPONSE_ERROR).description())
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, (ApiError.NETWORK_ERROR).description())
        }
    }
}

/**
 * Fetches the current account. Completion gets the result and the AccountModel or null but no
 * error text, so callers can tell outcomes apart only by ApiResult. Nothing is returned, so the
 * caller has no Job to cancel.
 */
fun ApiHelper.getAccountInfo(completion: (ApiResult, AccountModel?)->Unit) {
    val call = service.getAccountInfo()
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val resp = call.execute()
            val body = resp.body()
            if (body != null) {
                val apiError = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = body.message
                }
                val result = body.data as AccountModel?
                val apiResult = getApiResult(body)
                invoked = true
                // The model is passed whatever apiResult is, so a non-SUCCESSFUL result may still
                // come with data.
                completion(apiResult ?: ApiResult.NOT_REACHED, result)
            } else {
                handleResponse(resp.code(), resp.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, null)
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            if (invoked) return@launch
            // Network failures and failed casts both end here as NOT_REACHED with a null model,
            // and callers cannot tell them from the no-body case above.
            completion(ApiResult.NOT_REACHED, null)
        }
    }
}

/**
 * Saves info as the account details. Completion receives the ApiError object rather than its
 * description, so callers can inspect it or call description themselves; no Job is returned.
 */
fun ApiHelper.updateAccountInfo(info: AccountInfo, completion: (ApiResult, ApiError?) -> Unit) {
    val call = service.updateAccountInfo(UpdateAccountInfoParameter(info))
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val resp = call.execute()
            val body = resp.body()
            if (body != null) {
                val apiError = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = body.message
                }
                val result = body.data as BlankModel? // body's content
                val apiResult = getApiResult(body)
                invoked = true
                // apiError already carries the server's message when one was sent, and it is null
                // when createError gave no error for the status.
                completion(apiResult ?: ApiResult.NOT_REACHED, apiError)
            } else {
                handleResponse(resp.code(), resp.errorBody()?.string() ?: "")
                invoked = true
                // Passing the constant itself lets callers tell a missing body (RESPONSE_ERROR)
                // from an exception (NETWORK_ERROR) by comparing against it.
                completion(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR)
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR)
        }
    }
}

/**
 * Sets the searchMe option on the server and returns the Job. Completion gets the result and an
 * error description or null.
 */
fun ApiHelper.updateSearchMe(searchMe: Boolean, completion: (ApiResult, String?)->Unit): Job {
    // The Boolean is sent as an integer flag, so true sends 1 and false sends 0.
    val call = service.updateSearchMe(UpdateSearchMeParameter(if (searchMe) 1 else 0))
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val resp = call.execute()
            val body = resp.body()
            if (body != null) {
                val apiError = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = body.message
                }
                val result = body.data as BlankModel?
                val apiResult = getApiResult(body)
                invoked = true
                completion(apiResult ?: ApiResult.NOT_REACHED, apiError?.description())
            } else {
                handleResponse(resp.code(), resp.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, (ApiError.RESPONSE_ERROR).description())
            }
        }
        catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, (ApiError.NETWORK_ERROR).description())
        }
    }
}

/**
 * Requests a bio verify token. Completion gets the result, the verifyToken from the response or
 * null, and an error description or null; no Job is returned.
 */
fun ApiHelper.getBioVerifyToken(completion: (ApiResult, String?, String?)->Unit) {
    val call = service.getBioVerifyToken()
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val resp = call.execute()
            val body = resp.body()
            if (body != null) {
                val apiError = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = body.message
                }
                val result = body.data as BioVerifyTokenResultModel?
                val apiResult = getApiResult(body)
                invoked = true
                // The token is null both when data is absent and when the model's verifyToken is
                // null, so callers must check the ApiResult to tell a failed call from an empty
                // token.
                completion(apiResult ?: ApiResult.NOT_REACHED, result?.verifyToken, apiError?.description())
            } else {
                handleResponse(resp.code(), resp.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, null, (ApiError.RESPONSE_ERROR).description())
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, null, (ApiError.NETWORK_ERROR).description())
        }
    }
}

/**
 * Asks the server to check the bio verify token and takes no arguments. Completion gets the result
 * and an error description or null, and no Job is returned.
 */
fun ApiHelper.checkBioVerifyToken(completion: (ApiResult, String?)->Unit) {
    val call = service.checkBioVerifyToken()
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val resp = call.execute()
            val body = resp.body()
            if (body != null) {
                val apiError = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && apiError != null) {
                    apiError.errorMessage = body.message
                }
                val result = body.data as BlankModel?
                val apiResult = getApiResult(body)
                invoked = true
                completion(apiResult ?: ApiResult.NOT_REACHED, apiError?.description())
            } else {
                handleResponse(resp.code(), resp.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, (ApiError.RESPONSE_ERROR).description())
            }
        }
        catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "UNKNOWN EXCEPTION")
            ex.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, (ApiError.NETWORK_ERROR).description())
        }
    }
}
