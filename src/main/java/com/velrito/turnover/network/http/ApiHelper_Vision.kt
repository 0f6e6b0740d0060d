/*
 * Extension functions on ApiHelper that call the video-post endpoints: publish, delete, list,
 * fetch one, comment, delete a comment, and like or unlike. Each builds its call on the caller's
 * thread, then runs it in GlobalScope on the IO dispatcher, so completion is always invoked on a
 * background thread and is never tied to a lifecycle. All seven share one flow. A non-null body
 * goes through getApiResult and ApiError.createError. A null body goes to handleResponse and
 * reports NOT_REACHED. An exception reports NOT_REACHED unless completion has already run.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.common.util.L
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.network.http.request.DeleteVisionCommentParameter
import com.velrito.turnover.network.http.request.IDParameter
import com.velrito.turnover.network.http.request.LikeVisionParameter
import com.velrito.turnover.network.http.request.SendVisionCommentParameter
import com.velrito.turnover.network.http.response.CreateResultModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 触场景页面发布动态
 *
 * @param vision 视频动态实体
 * @param completion httpResult, resultModel description.
 */
fun ApiHelper.publish(vision: VisionModel, completion: (httpResult: ApiResult, resultModel: CreateResultModel?, description: String?) -> Unit) {
    // The call is created before launching, so building the request object happens synchronously,
    // while only the network work moves off the calling thread.
    val call = service.publish(vision)
    GlobalScope.launch(Dispatchers.IO) {
        // Guards against a second completion call: if completion itself throws, the catch block
        // sees invoked set and returns without reporting again.
        var invoked = false
        try {
            // execute() blocks until the response arrives, which is why it sits inside the
            // IO-dispatched coroutine rather than on the caller's thread.
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                // createError may return null, and every use below goes through a safe call, so in
                // that case the description handed to completion is null.
                val error = ApiError.createError(body.status)
                // A non-empty server message overwrites the error's own message, so description()
                // reflects the server's text. A null or empty message keeps the default, and the
                // message is dropped when there is no error object.
                if (!body.message.isNullOrEmpty() && error != null)
                    error.errorMessage = body.message
                val resultModel = body.data
                // getApiResult may yield null, and the next lines fall back to NOT_REACHED for it.
                val result = getApiResult(body)
                // Set before completion, not after, so an exception thrown by the caller's
                // callback is not mistaken for a network failure.
                invoked = true
                completion(result ?: ApiResult.NOT_REACHED, resultModel, error?.description())
            } else {
                // A missing error body is passed as an empty string. If reading it throws, invoked
                // is still false, so the catch reports NETWORK_ERROR instead of RESPONSE_ERROR.
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (exception: Exception) {
            // localizedMessage can be null, hence the fallback text in the log.
            L.e("[HTTP]", exception.localizedMessage ?: "UNKNOWN EXCEPTION")
            exception.printStackTrace()
            // Returns from the coroutine only, ending this request without a second callback.
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 删除视频动态
 * @param id 视频动态id
 * @param completion httpResult description.
 */
fun ApiHelper.deleteVision(id: String, completion: (httpResult: ApiResult, description: String?) -> Unit) {
    // The id is wrapped in IDParameter rather than sent bare, unlike getVision, which passes the
    // id string directly.
    val call = service.deleteVision(IDParameter(id))
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && error != null)
                    error.errorMessage = body.message
                val resultModel = body.data
                val result = getApiResult(body)
                invoked = true
                // Only the result and description reach the caller; whatever body.data holds is
                // not forwarded.
                completion(result ?: ApiResult.NOT_REACHED, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (exception: Exception) {
            L.e("[HTTP]", exception.localizedMessage ?: "UNKNOWN EXCEPTION")
            exception.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 删除场景评论
 * @param vId 视频动态ID
 * @param cId 评论ID
 * @param completion httpResult description.
 */
fun ApiHelper.deleteVisionComment(vId: String, cId: String, completion: (httpResult: ApiResult, description: String?) -> Unit) {
    // Both ids go into one DeleteVisionCommentParameter, so the server identifies the comment by
    // the pair of video-post id and comment id.
    val call = service.deleteVisionComment(DeleteVisionCommentParameter(vId, cId))
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && error != null)
                    error.errorMessage = body.message
                val resultModel = body.data
                val result = getApiResult(body)
                invoked = true
                completion(result ?: ApiResult.NOT_REACHED, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (exception: Exception) {
            L.e("[HTTP]", exception.localizedMessage ?: "UNKNOWN EXCEPTION")
            exception.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 获取视频动态列表
 * @param sender 视频动态博主ID
 * @param time 拉取时间
 * @param after 是否是请求time之后的, 否则是之前的
 * @param count 请求的个数
 * @param completion httpResult, resultModel description.
 */
fun ApiHelper.getVisions(time: Long, after: Boolean, count: Int, sender: String? = null, completion: (httpResult: ApiResult, resultModel: List<VisionModel>?) -> Unit) {
    // Arguments are reordered for the service and the boolean becomes a flag. For example,
    // getVisions(t, true, 20) calls service.getVisions(null, 20, 1, t), with sender left null when
    // the caller omits it.
    val call = service.getVisions(sender, count, if (after) 1 else 0, time)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && error != null)
                    error.errorMessage = body.message
                val resultModel = body.data
                val result = getApiResult(body)
                invoked = true
                // This callback carries no description, so callers of getVisions see only the
                // result and the list, never the server's error text.
                completion(result ?: ApiResult.NOT_REACHED, resultModel)
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                // With no body, the list is reported as null rather than empty, so callers must
                // handle null separately from an empty page.
                completion(ApiResult.NOT_REACHED, null)
            }
        } catch (exception: Exception) {
            L.e("[HTTP]", exception.localizedMessage ?: "UNKNOWN EXCEPTION")
            exception.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, null)
        }
    }
}

/**
 * 获取视频动态
 * @param id 视频动态ID
 * @param completion httpResult, resultModel description.
 */
fun ApiHelper.getVision(id: String, completion: (httpResult: ApiResult, resultModel: VisionModel?) -> Unit) {
    // The id is passed straight to the service without a parameter wrapper.
    val call = service.getVision(id)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && error != null)
                    error.errorMessage = body.message
                val resultModel = body.data
                val result = getApiResult(body)
                invoked = true
                // Like getVisions, no description is reported, so a failure is visible only
                // through the ApiResult and a null model.
                completion(result ?: ApiResult.NOT_REACHED, resultModel)
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, null)
            }
        } catch (exception: Exception) {
            L.e("[HTTP]", exception.localizedMessage ?: "UNKNOWN EXCEPTION")
            exception.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, null)
        }
    }
}

/**
 * 发布视频动态评论
 * @param comment 评论信息
 * @param completion httpResult, resultModel description.
 */
fun ApiHelper.sendVisionComment(comment: CommentModel, completion: (httpResult: ApiResult, resultModel: CreateResultModel?, description: String?) -> Unit) {
    // The comment's targetId is passed alongside the whole comment, so the request carries the
    // target both inside the model and as its own field.
    val call = service.sendVisionComment(SendVisionCommentParameter(comment, comment.targetId))
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && error != null)
                    error.errorMessage = body.message
                val resultModel = body.data
                val result = getApiResult(body)
                invoked = true
                // The CreateResultModel from the server is forwarded so the caller can learn what
                // the server created for the new comment.
                completion(result ?: ApiResult.NOT_REACHED, resultModel, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (exception: Exception) {
            L.e("[HTTP]", exception.localizedMessage ?: "UNKNOWN EXCEPTION")
            exception.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 点赞/取消 视频动态
 * @param visionId 视频动态id
 * @param like 点赞/取消
 * @param completion httpResult, resultModel description.
 */
fun ApiHelper.likeVision(visionId: String, like: Boolean, completion: (httpResult: ApiResult, resultModel: CreateResultModel?, description: String?) -> Unit) {
    // like maps to 1 and unlike to 0, so one endpoint handles both directions. For example,
    // likeVision(id, false, cb) sends LikeVisionParameter(0, id).
    val call = service.likeVision(LikeVisionParameter(if (like) 1 else 0, visionId))
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            val body = response.body()
            if (body != null) {
                val error = ApiError.createError(body.status)
                if (!body.message.isNullOrEmpty() && error != null)
                    error.errorMessage = body.message
                val resultModel = body.data
                val result = getApiResult(body)
                invoked = true
                // A like response also carries a CreateResultModel, which is forwarded unchanged
                // together with the description, whose message may have been replaced by the
                // server's.
                completion(result ?: ApiResult.NOT_REACHED, resultModel, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (exception: Exception) {
            L.e("[HTTP]", exception.localizedMessage ?: "UNKNOWN EXCEPTION")
            exception.printStackTrace()
            if (invoked) return@launch
            // When the request throws before completion runs, the caller receives a null model and
            // the NETWORK_ERROR description.
            completion(ApiResult.NOT_REACHED, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}
