/*
 * Friend and shared-view requests on ApiHelper. Each function packs its arguments into a request
 * parameter and builds the call from service on the calling thread. It then runs the call with a
 * blocking execute() inside a GlobalScope coroutine on Dispatchers.IO. A parsed body is reported
 * with getApiResult's result, or NOT_REACHED when that is null; a missing body goes through
 * handleResponse and is reported as NOT_REACHED; a thrown exception is logged and reported as
 * NOT_REACHED. The completion runs on the IO thread, so callers must switch threads themselves
 * before touching UI state.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.common.util.L
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.network.http.request.BindFriendParameter
import com.velrito.turnover.network.http.request.DeleteFriendParameter
import com.velrito.turnover.network.http.request.GetFriendsInfoParameter
import com.velrito.turnover.network.http.request.HandleVisionInviteParameter
import com.velrito.turnover.network.http.request.UpdateFriendRemarkParameter
import com.velrito.turnover.network.http.request.UpdateFriendVisionParameter
import com.velrito.turnover.network.http.request.UpdateInfoParameter
import com.velrito.turnover.network.http.request.UpdateVisionAuthParameter
import com.velrito.turnover.network.http.response.FriendResultModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

//朋友视界操作

/**
 * 添加好友
 * */
    fun ApiHelper.bindFriend(target: String, completion: (result: ApiResult, message: String?) -> Unit) {
        // The call object is built here, on the caller's thread, before the coroutine starts; only
        // execute() runs in the background.
        val parameter = BindFriendParameter(originator = target)
        val request = service.bindFriend(body = parameter)

        // The Job is discarded and GlobalScope belongs to no lifecycle, so this request cannot be
        // cancelled and its completion may fire after the caller has gone away.
        GlobalScope.launch(Dispatchers.IO) {
            // invoked records that completion has already run, so that if the completion itself
            // throws, the catch below only logs instead of calling completion a second time with a
            // network error.
            var invoked = false
            try {
                // Blocks this IO thread until the response arrives; connection failures come out
                // as exceptions and land in the catch.
                val response = request.execute()
                response.body()?.let { res ->
                    val error = ApiError.createError(res.status)
                    // The server message replaces the error text only when both exist: a status
                    // for which createError returns null leaves error null, so the message is
                    // dropped and completion receives null.
                    if(!res.message.isNullOrEmpty() && error != null) error.errorMessage = res.message
                    // A status that getApiResult cannot map is reported as NOT_REACHED, not as
                    // success.
                    val result = getApiResult(res) ?: ApiResult.NOT_REACHED

                    invoked = true
                    completion.invoke(result, error?.description())
                } ?: run {
                    // No parsed body, for example an HTTP 500 or an unreadable payload. The status
                    // code and the raw error text go to handleResponse before the caller is told;
                    // an empty string is passed when there is no error body.
                    handleResponse(response.code(), response.errorBody()?.string() ?: "")
                    invoked = true
                    completion.invoke(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
                }
            } catch (exc: Exception) {
                L.e("[HTTP]", exc.localizedMessage ?: "UNKNOWN EXCEPTION")
                exc.printStackTrace()
                // Reached when the exception came from the completion itself, after it had already
                // been called once.
                if (invoked) return@launch
                completion.invoke(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
            }
        }
    }


/**
 * 获取好友信息
 * */
fun ApiHelper.getFriendsInfo(phones: List<String>, filter: Int = 0, completion: (result: ApiResult, data: List<FriendModel>?) -> Unit): Job {

    // filter defaults to 0 and is sent as given together with the phone list; an empty list is
    // sent unchanged.
    val parameter = GetFriendsInfoParameter(phones, filter)
    val request = service.getFriendsInfo(body = parameter)

    // Returning the Job lets the caller cancel it; if it is cancelled before the coroutine starts,
    // completion is never called.
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {

            val response = request.execute()

            response.body()?.let { res ->
                val error = ApiError.createError(res.status)
                if(!res.message.isNullOrEmpty() && error != null) error.errorMessage = res.message
                // data is passed on whatever the result, so a failed status can still come with a
                // list, and a success can come with null.
                val data = res.data

                val result = getApiResult(res) ?: ApiResult.NOT_REACHED

                invoked = true
                // Unlike the message-returning functions, the error text is not passed on; callers
                // see only result and data.
                completion.invoke(result, data)
            } ?: run {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                // A missing body gives null data, the same as the exception path below.
                completion.invoke(ApiResult.NOT_REACHED, null)
            }
        } catch (exc: Exception) {
            L.e("[HTTP]", exc.localizedMessage ?: "UNKNOWN EXCEPTION")
            exc.printStackTrace()
            if (invoked) return@launch
            completion.invoke(ApiResult.NOT_REACHED, null)
        }
    }
}

/**
 * 获取我的全部好友
 * */
fun ApiHelper.getAllFriends(completion: (result: ApiResult, data: List<FriendResultModel>?) -> Unit): Job {
    // No request parameter is needed; the call is still built before launching, as in the other
    // functions.
    val request = service.getAllFriends()

    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {

            val response = request.execute()

            response.body()?.let { res ->
                val error = ApiError.createError(res.status)
                if(!res.message.isNullOrEmpty() && error != null) error.errorMessage = res.message
                val data = res.data

                // Same status mapping as getFriendsInfo, but the list holds FriendResultModel
                // entries.
                val result = getApiResult(res) ?: ApiResult.NOT_REACHED

                invoked = true
                completion.invoke(result, data)
            } ?: run {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, null)
            }
        } catch (exc: Exception) {
            L.e("[HTTP]", exc.localizedMessage ?: "UNKNOWN EXCEPTION")
            exc.printStackTrace()
            if (invoked) return@launch
            // Null data here means the request failed before any body could be read.
            completion.invoke(ApiResult.NOT_REACHED, null)
        }
    }
}

/**
 * 解除好友绑定
 * */
fun ApiHelper.deleteFriend(fid: String, completion: (result: ApiResult, message: String?) -> Unit): Job {

    // fid is the only value sent; the parameter goes to service.deleteFriend positionally.
    val parameter = DeleteFriendParameter(fid)
    val request = service.deleteFriend(parameter)

    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = request.execute()
            response.body()?.let { res ->
                val error = ApiError.createError(res.status)
                if(!res.message.isNullOrEmpty() && error != null) error.errorMessage = res.message
                val result = getApiResult(res) ?: ApiResult.NOT_REACHED
                invoked = true
                // The message is the error's description after its text may have been overwritten
                // above; when createError gives null, the message is null.
                completion.invoke(result, error?.description())
            } ?: run {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                // RESPONSE_ERROR is read with a safe call, so a null description reaches the
                // caller as null.
                completion.invoke(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (exc: Exception) {
            L.e("[HTTP]", exc.localizedMessage ?: "UNKNOWN EXCEPTION")
            exc.printStackTrace()
            if (invoked) return@launch
            completion.invoke(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 设置好友的头像 名字等
 * */
fun ApiHelper.updateFriendInfo(    id: String,
                                   name: String? = null,
                                   avatar: String? = null,
                                   cover: String? = null,
                                   completion: (result: ApiResult, message: String?) -> Unit): Job {

    // name, avatar and cover default to null, so a caller can pass only the fields it wants to
    // change; the others go into the parameter as null.
    val parameter = UpdateInfoParameter(
            name, avatar, cover
    )
    // The friend id is passed to the service as its own fid argument, separate from the body.
    val request = service.updateFriendInfo(fid = id, body = parameter)

    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {

            val response = request.execute()

            response.body()?.let { res ->
                val error = ApiError.createError(res.status)
                if(!res.message.isNullOrEmpty() && error != null) error.errorMessage = res.message
                val result = getApiResult(res) ?: ApiResult.NOT_REACHED

                invoked = true
                // Same mapping as deleteFriend: the result comes from the body status, and the
                // message from the mapped error.
                completion.invoke(result, error?.description())
            } ?: run {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (exc: Exception) {
            L.e("[HTTP]", exc.localizedMessage ?: "UNKNOWN EXCEPTION")
            exc.printStackTrace()
            if (invoked) return@launch
            completion.invoke(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}


/**
 * 设置好友备注
 * */
fun ApiHelper.updateFriendRemark(    remark: String,
                                     fid: String,
                                     completion: (result: ApiResult, message: String?) -> Unit): Job {

    // Both values are Strings passed positionally, so their order must match the
    // UpdateFriendRemarkParameter constructor; a swap would still compile.
    val parameter = UpdateFriendRemarkParameter( remark, fid)
    val request = service.updateFriendRemark(body = parameter)

    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {

            val response = request.execute()

            response.body()?.let { res ->
                val error = ApiError.createError(res.status)
                if(!res.message.isNullOrEmpty() && error != null) error.errorMessage = res.message
                val result = getApiResult(res) ?: ApiResult.NOT_REACHED

                invoked = true
                // A null message with a success result is the normal outcome when the status maps
                // to no error.
                completion.invoke(result, error?.description())
            } ?: run {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (exc: Exception) {
            L.e("[HTTP]", exc.localizedMessage ?: "UNKNOWN EXCEPTION")
            exc.printStackTrace()
            if (invoked) return@launch
            completion.invoke(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 更新好友视界功能
 * */
fun ApiHelper.updateFriendVision(    hideHisVision: Boolean, hideMyVision: Boolean,
                                     fid: String, uid: String,
                                     completion: (result: ApiResult, message: String?) -> Unit): Job {

    // Only the two flags go into the body. They are positional Booleans, so their order,
    // hideHisVision then hideMyVision, must match the constructor; a swap would still compile.
    val parameter = UpdateFriendVisionParameter(   hideHisVision, hideMyVision )
    // uid is passed before fid, although the function takes fid first; this positional order must
    // match service.updateFriendVision.
    val request = service.updateFriendVision(uid, fid, parameter)

    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {

            val response = request.execute()

            response.body()?.let { res ->
                val error = ApiError.createError(res.status)
                if(!res.message.isNullOrEmpty() && error != null) error.errorMessage = res.message
                val result = getApiResult(res) ?: ApiResult.NOT_REACHED

                invoked = true
                completion.invoke(result, error?.description())
            } ?: run {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                // A missing body is reported with the response-error text after handleResponse has
                // seen the status code.
                completion.invoke(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (exc: Exception) {
            L.e("[HTTP]", exc.localizedMessage ?: "UNKNOWN EXCEPTION")
            exc.printStackTrace()
            if (invoked) return@launch
            completion.invoke(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 更改自身的视界功能
 * hideMyVision, friends
 * */
fun ApiHelper.updateVisionAuth(hideMyVision: Boolean, friends: List<String>,
                               completion: (result: ApiResult, message: String?) -> Unit) {

    // One hideMyVision flag is sent together with the whole friends list, passed by name as
    // friendList.
    val parameter = UpdateVisionAuthParameter ( hideMyVision, friendList = friends )
    val request = service.updateVisionAuth(body = parameter)

    // As in bindFriend, the Job is dropped and the function returns Unit, so the caller cannot
    // cancel this request.
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {

            val response = request.execute()

            response.body()?.let { res ->
                val error = ApiError.createError(res.status)
                if(!res.message.isNullOrEmpty() && error != null) error.errorMessage = res.message
                val result = getApiResult(res) ?: ApiResult.NOT_REACHED

                invoked = true
                completion.invoke(result, error?.description())
            } ?: run {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (exc: Exception) {
            L.e("[HTTP]", exc.localizedMessage ?: "UNKNOWN EXCEPTION")
            exc.printStackTrace()
            if (invoked) return@launch
            // Only an exception raised before completion ran gets the network-error text.
            completion.invoke(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}


/**
 * 同意好友视界请求
 * target
 * */
fun ApiHelper.handleVisionInvite(target: String,
                                 completion: (result: ApiResult, message: String?) -> Unit) {

    // The single target string is passed by name as target.
    val parameter = HandleVisionInviteParameter(target = target)
    val request = service.handleVisionInvite(body = parameter)

    // Fire-and-forget, like updateVisionAuth: the only outcome the caller sees is the completion.
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {

            val response = request.execute()

            response.body()?.let { res ->
                val error = ApiError.createError(res.status)
                if(!res.message.isNullOrEmpty() && error != null) error.errorMessage = res.message
                val result = getApiResult(res) ?: ApiResult.NOT_REACHED

                invoked = true
                completion.invoke(result, error?.description())
            } ?: run {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion.invoke(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (exc: Exception) {
            L.e("[HTTP]", exc.localizedMessage ?: "UNKNOWN EXCEPTION")
            exc.printStackTrace()
            if (invoked) return@launch
            // The exception itself is logged above; the caller receives only NOT_REACHED and the
            // network error description.
            completion.invoke(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}
