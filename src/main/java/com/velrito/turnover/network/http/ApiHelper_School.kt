/*
 * Wraps school, faculty, middle-school, class and class-membership requests of the service in
 * ApiHelper extensions that run in the background and report through a callback supplied by the
 * caller. Every function first builds its request object and call, then launches a coroutine on
 * the IO dispatcher that runs the call synchronously. A non-null body becomes an ApiResult via
 * getApiResult and an ApiError via ApiError.createError from its status, and the server message is
 * copied onto that error. A null body goes to handleResponse and yields RESPONSE_ERROR, and any
 * exception yields NETWORK_ERROR. The invoked flag in each coroutine makes the callback run once,
 * on the IO thread, so callers must switch threads themselves before touching UI.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.common.util.L
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.account.ClassModel
import com.velrito.turnover.model.account.SchoolModel
import com.velrito.turnover.model.account.StudentInfo
import com.velrito.turnover.network.http.request.AddCircleMembersParameter
import com.velrito.turnover.network.http.request.CreateClassParameter
import com.velrito.turnover.network.http.request.CreateFacultyParameter
import com.velrito.turnover.network.http.request.CreateMiddleSchoolParameter
import com.velrito.turnover.network.http.request.DeleteCircleMembersParameter
import com.velrito.turnover.network.http.request.JoinCircleParameter
import com.velrito.turnover.network.http.request.ReapplyClassParameter
import com.velrito.turnover.network.http.request.ResolveJoinCircleParameter
import com.velrito.turnover.network.http.request.SubmitClassReviewParameter
import com.velrito.turnover.network.http.response.ResolveJoinResultModel
import com.velrito.turnover.network.http.response.SearchFacultyResultModel
import com.velrito.turnover.network.http.response.SearchMiddleSchoolResultModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 搜索学校
 *
 * @param area 区域
 * @param completion 回调 (ApiResult, List<SchoolModel>?, ApiError?)
 */
fun ApiHelper.searchSchool(
    area: String,
    completion: ((ApiResult, List<SchoolModel>?, ApiError?) -> Unit)
) {
    // The call object is built on the caller's thread and only its execution moves to the
    // background, so the area string is captured at the moment of the call.
    val call = service.searchSchool(area)
    // GlobalScope ties the request to no lifecycle, so it keeps running and the callback still
    // fires after the calling screen is gone.
    GlobalScope.launch(Dispatchers.IO) {
        // Set to true just before each callback, so the catch block can tell a failed request
        // apart from an exception thrown by the callback itself.
        var invoked = false
        try {
            val response = call.execute()
            // A null body sends the response to the else branch, which passes on the status code
            // and the raw error body instead of parsing data.
            if (response.body() != null) {
                val json = response.body()!!
                // The error comes from the server's status field alone; when createError returns
                // null, the callback receives no error and the server message below is dropped.
                val error = ApiError.createError(json.status)
                // Unlike the other functions here, this one checks error for null explicitly and
                // passes the ApiError object itself to the callback, not its description() text.
                if (!json.message.isNullOrEmpty() && error != null)
                    error.errorMessage = json.message
                // At runtime the cast checks only that data is a List or null, because generic
                // element types are erased. A non-list value throws ClassCastException, which the
                // catch block reports as NETWORK_ERROR.
                val model: List<SchoolModel>? = json.data as List<SchoolModel>?
                val result = getApiResult(json) ?: ApiResult.NOT_REACHED
                // Completion is called inside the try, so an exception thrown by the callback is
                // caught below, where it is only logged; the callback is not called a second time.
                invoked = true
                completion(result, model, error)
            } else {
                // handleResponse receives the HTTP status code and the error body text, or an
                // empty string when there is none. Whatever the status, the callback then gets
                // NOT_REACHED, no data and RESPONSE_ERROR.
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, null, ApiError.RESPONSE_ERROR)
            }
        } catch (e: Exception) {
            // Every function here logs under the shared "[HTTP]" tag, and a null localized message
            // is logged as a fixed placeholder.
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            // Any exception, including an I/O failure or a failed cast, is reported as NETWORK_ERROR
            // with no data. A throw from the callback is only logged, so completion is called once.
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, null, ApiError.NETWORK_ERROR)
        }
    }
}

/**
 * 搜索院系
 *
 * @param schoolId 学校id
 * @param completion 回调 (是否成功, 院系列表?, 错误描述?)
 */
fun ApiHelper.searchFaculty(
    schoolId: String,
    completion: ((Boolean, List<String>?, String?) -> Unit)
) {
    // Follows the same request pattern as searchSchool, but the callback reduces the ApiResult to
    // a Boolean and the error to its description() text.
    val call = service.searchFaculty(schoolId)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            if (response.body() != null) {
                val json = response.body()!!
                val error = ApiError.createError(json.status)
                // The safe call makes this a no-op when createError returned null, so a message
                // sent with a status that maps to no error never reaches the callback.
                if (!json.message.isNullOrEmpty())
                    error?.errorMessage = json.message
                // The faculty list is not the data itself but the faculties field of a
                // SearchFacultyResultModel wrapper; a null data value yields a null list.
                val model: SearchFacultyResultModel? = json.data as SearchFacultyResultModel?
                val result = (getApiResult(json) ?: ApiResult.NOT_REACHED) == ApiResult.SUCCESSFUL
                invoked = true
                completion(result, model?.faculties, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                // Comparing NOT_REACHED with SUCCESSFUL gives false as long as they are distinct
                // values, so the failure paths report false in the same shape as the success path.
                completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 创建院系
 *
 * @param faculty 院系名
 * @param schoolId 学校id
 * @param completion 回调 (是否成功, 错误描述?)
 */
fun ApiHelper.createFaculty(
    faculty: String,
    schoolId: String,
    completion: ((Boolean, String?) -> Unit)
) {
    // CreateFacultyParameter takes the school id first and the faculty name second, the reverse of
    // this function's own parameter order.
    val parameter = CreateFacultyParameter(schoolId, faculty)
    val call = service.createFaculty(parameter)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            if (response.body() != null) {
                val json = response.body()!!
                val error = ApiError.createError(json.status)
                if (!json.message.isNullOrEmpty()) {
                    error?.errorMessage = json.message
                }
                // The elvis maps a null from getApiResult to NOT_REACHED before the comparison, so
                // a status that cannot be mapped still yields false.
                val result = (getApiResult(json) ?: ApiResult.NOT_REACHED) == ApiResult.SUCCESSFUL
                invoked = true
                // No data is passed back; the callback learns only success and an optional error
                // description.
                completion(result, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 搜索中学
 *
 * @param area 区域
 * @param completion 回调 (是否成功, 中学列表?, 错误描述?)
 */
fun ApiHelper.searchMiddleSchool(
    area: String,
    completion: ((Boolean, List<String>?, String?) -> Unit)
) {
    // Follows searchFaculty step for step, differing only in the service call and in the wrapper
    // type read from data.
    val call = service.searchMiddleSchool(area)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            if (response.body() != null) {
                val json = response.body()!!
                val error = ApiError.createError(json.status)
                if (!json.message.isNullOrEmpty())
                    error?.errorMessage = json.message
                val model: SearchMiddleSchoolResultModel? = json.data as SearchMiddleSchoolResultModel?
                val result = (getApiResult(json) ?: ApiResult.NOT_REACHED) == ApiResult.SUCCESSFUL
                invoked = true
                // A true result can arrive with a null list when data is absent, so the list alone
                // does not show whether the request succeeded.
                completion(result, model?.schools, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 创建中学
 *
 * @param school 中学名称
 * @param area 所在区域
 * @param completion 回调 (是否成功, 错误描述?)
 */
fun ApiHelper.createMiddleSchool(
    school: String,
    area: String,
    completion: ((Boolean, String?) -> Unit)
) {
    // Unlike the faculty variant, the name comes first and the area second, matching this
    // function's parameter order.
    val parameter = CreateMiddleSchoolParameter(school, area)
    val call = service.createMiddleSchool(parameter)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            if (response.body() != null) {
                val json = response.body()!!
                val error = ApiError.createError(json.status)
                if (!json.message.isNullOrEmpty())
                    error?.errorMessage = json.message
                // Success is judged only from the parsed status; no created record is passed to
                // the callback.
                val result = (getApiResult(json) ?: ApiResult.NOT_REACHED) == ApiResult.SUCCESSFUL
                invoked = true
                completion(result, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 搜索班级
 *
 * @param keyword 关键字
 * @param school 学校名称
 * @param schoolCode 学校编号
 * @param grade 入学年份
 * @param faculty 院系
 * @param completion 接口调用回调
 */
fun ApiHelper.searchClass(
    keyword: String,
    school: String,
    schoolCode: String,
    grade: String,
    faculty: String?,
    completion: ((Boolean, List<ClassModel>?, String?) -> Unit)

) {
    // faculty may be null and is forwarded as is; how a null argument is encoded is decided by the
    // service declaration.
    val call =
            service.searchClass(keyword, school, schoolCode, grade, faculty)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            if (response.body() != null) {
                val json = response.body()!!
                val error = ApiError.createError(json.status)
                if (!json.message.isNullOrEmpty())
                    error?.errorMessage = json.message
                // As in searchSchool, only the List type is checked at runtime, not the ClassModel
                // elements.
                val model: List<ClassModel>? = json.data as List<ClassModel>?
                val result = (getApiResult(json) ?: ApiResult.NOT_REACHED) == ApiResult.SUCCESSFUL
                invoked = true
                // A true result may come with a null list when the server sent no data.
                completion(result, model, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 提交班级审核
 *
 * @param info 个人信息
 * @param completion 回调 (是否成功, 错误描述?)
 */
fun ApiHelper.submitClassReview(
    info: StudentInfo,
    completion: ((Boolean, String?) -> Unit)
) {
    // The whole StudentInfo is wrapped unchanged in the request parameter.
    val parameter = SubmitClassReviewParameter(info)
    val call = service.submitClassReview(parameter)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            if (response.body() != null) {
                val json = response.body()!!
                val error = ApiError.createError(json.status)
                if (!json.message.isNullOrEmpty())
                    error?.errorMessage = json.message
                // Same Boolean reduction as searchFaculty: any value other than SUCCESSFUL,
                // including an unmapped status, is reported as false.
                val result = (getApiResult(json) ?: ApiResult.NOT_REACHED) == ApiResult.SUCCESSFUL
                invoked = true
                completion(result, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 创建班级
 *
 * @param name 班级名称
 * @param avatar 班级头像
 * @param info 个人信息
 * @param completion 接口调用回调
 */
fun ApiHelper.createClass(
    name: String,
    avatar: String,
    info: StudentInfo,
    completion: ((Boolean, CircleModel?, String?) -> Unit)

) {
    // The literal 1 is fixed here, so callers of createClass cannot choose that argument.
    val parameter =
        CreateClassParameter(name, avatar, 1, info)
    val call = service.createClass(parameter)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            if (response.body() != null) {
                val json = response.body()!!
                val error = ApiError.createError(json.status)
                if (!json.message.isNullOrEmpty())
                    error?.errorMessage = json.message
                // The created class comes back as a CircleModel. It is passed along even when the
                // result is false, so callers should check the Boolean first.
                val model: CircleModel? = json.data as CircleModel?
                val result = (getApiResult(json) ?: ApiResult.NOT_REACHED) == ApiResult.SUCCESSFUL
                invoked = true
                completion(result, model, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, null, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, null, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 申请加入班级
 *
 * @param id 班级id
 * @param content 申请消息
 * @param completion 接口调用回调
 */
fun ApiHelper.applyJoinClass(
    id: String,
    content: String?,
    completion: ((ApiResult, CircleModel?, String?) -> Unit)
) {
    // The fixed true argument is set on every class join request made through this function.
    val parameter = JoinCircleParameter(id, content, true)
    val call = service.applyJoinClass(parameter)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            if (response.body() != null) {
                val json = response.body()!!
                val error = ApiError.createError(json.status)
                if (!json.message.isNullOrEmpty())
                    error?.errorMessage = json.message
                val model: CircleModel? = json.data as CircleModel?
                val result = getApiResult(json) ?: ApiResult.NOT_REACHED
                invoked = true
                // The model is forwarded whatever the result, so it may be null on success or
                // non-null on failure, depending on what the server sent.
                completion(result, model, error?.description())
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
 * 处理班级加入申请
 *
 * @param id 欲加入班级id
 * @param resolveType 处理方式
 * @param completion 接口调用回调
 */
fun ApiHelper.resolveJoinClass(
    id: String,
    resolveType: Int,
    completion: ((ApiResult, ResolveJoinResultModel?, String?) -> Unit)
) {
    // resolveType is forwarded without any check; this code does not enforce which integers are
    // accepted.
    val parameter =
        ResolveJoinCircleParameter(id, resolveType)
    val call = service.resolveJoinClass(parameter)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            if (response.body() != null) {
                val json = response.body()!!
                val error = ApiError.createError(json.status)
                if (!json.message.isNullOrEmpty())
                    error?.errorMessage = json.message
                val model: ResolveJoinResultModel? = json.data as ResolveJoinResultModel?
                val result = getApiResult(json) ?: ApiResult.NOT_REACHED
                invoked = true
                completion(result, model, error?.description())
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
 * 重新申请
 *
 * @param id 班级id
 * @param studentImage 学生图片
 * @param completion 接口调用回调
 */
fun ApiHelper.reapplyClass(
    id: String,
    studentImage: String,
    completion: ((Boolean, String?) -> Unit)
) {
    // ReapplyClassParameter takes the image first and the class id second, the reverse of this
    // function's parameters.
    val parameter = ReapplyClassParameter(studentImage, id)
    val call = service.reapplyClass(parameter)
    GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            if (response.body() != null) {
                val json = response.body()!!
                val error = ApiError.createError(json.status)
                if (!json.message.isNullOrEmpty())
                    error?.errorMessage = json.message
                val result = getApiResult(json) ?: ApiResult.NOT_REACHED
                invoked = true
                // The comparison happens at the callback instead of where result is computed, with
                // the same effect: only SUCCESSFUL gives true.
                completion(result == ApiResult.SUCCESSFUL, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, ApiError.NETWORK_ERROR?.description())
        }
    }
}

/**
 * 添加班级成员
 *
 * @param members 成员id列表
 * @param cid 班级id
 */
fun ApiHelper.addClassMembers(
    members: List<String>,
    cid: String,
    completion: ((ApiResult, String?) -> Unit)
): Job {
    // AddCircleMembersParameter takes the class id first and the member list second; an empty list
    // is sent as is.
    val parameter = AddCircleMembersParameter(cid, members)
    val call = service.addClassMembers(parameter)
    // The launched Job is returned so a caller can join or cancel it. Coroutine cancellation is
    // cooperative, so it does not interrupt an execute() that is already blocking, and the
    // callback may still run afterwards.
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            if (response.body() != null) {
                val json = response.body()!!
                val error = ApiError.createError(json.status)
                if (!json.message.isNullOrEmpty())
                    error?.errorMessage = json.message
                val result = getApiResult(json) ?: ApiResult.NOT_REACHED
                invoked = true
                // Only the ApiResult and an error description come back; no updated member list is
                // returned.
                completion(result, error?.description())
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
 * 删除班级成员
 *
 * @param members 成员id列表
 * @param cid 班级id
 */
fun ApiHelper.deleteClassMembers(
    members: List<String>,
    cid: String,
    completion: ((ApiResult, String?) -> Unit)
): Job {
    // Mirrors addClassMembers with a delete parameter of the same shape: class id first, member
    // ids second.
    val parameter = DeleteCircleMembersParameter(cid, members)
    val call = service.deleteClassMembers(parameter)
    // Also returns its Job, with the same limits on cancelling a blocking execute().
    return GlobalScope.launch(Dispatchers.IO) {
        var invoked = false
        try {
            val response = call.execute()
            if (response.body() != null) {
                val json = response.body()!!
                val error = ApiError.createError(json.status)
                if (!json.message.isNullOrEmpty())
                    error?.errorMessage = json.message
                val result = getApiResult(json) ?: ApiResult.NOT_REACHED
                invoked = true
                completion(result, error?.description())
            } else {
                handleResponse(response.code(), response.errorBody()?.string() ?: "")
                invoked = true
                completion(ApiResult.NOT_REACHED, ApiError.RESPONSE_ERROR?.description())
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "UNKNOWN EXCEPTION")
            e.printStackTrace()
            // A dropped connection and an exception thrown while parsing both reach the callback
            // as NOT_REACHED with NETWORK_ERROR's description.
            if (invoked) return@launch
            completion(ApiResult.NOT_REACHED, ApiError.NETWORK_ERROR?.description())
        }
    }
}
