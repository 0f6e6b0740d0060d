/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, for which Retrofit builds the
 * implementation at runtime. Each method returns a Call that has not started, and no request is
 * sent until the caller executes or enqueues it. Every response body is decoded as an ApiResponse
 * wrapping the method's payload type. BlankModel serves as the empty payload and as the request
 * body where an endpoint needs one but carries no data. Several methods share one name or one URL
 * and are told apart only by the static type of their body argument.
 */
package com.velrito.turnover.network.http

import com.velrito.turnover.manager.chat.LinkModel
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.model.InviteRecordModel
import com.velrito.turnover.model.account.AccountModel
import com.velrito.turnover.model.account.ClassModel
import com.velrito.turnover.model.account.SchoolModel
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.network.http.request.AddCircleMembersParameter
import com.velrito.turnover.network.http.request.BackupBlackListParameter
import com.velrito.turnover.network.http.request.BindFriendParameter
import com.velrito.turnover.network.http.request.ComplaintModel
import com.velrito.turnover.network.http.request.CreateClassParameter
import com.velrito.turnover.network.http.request.CreateFacultyParameter
import com.velrito.turnover.network.http.request.CreateMiddleSchoolParameter
import com.velrito.turnover.network.http.request.DeleteCircleMembersParameter
import com.velrito.turnover.network.http.request.DeleteFriendParameter
import com.velrito.turnover.network.http.request.DeleteMomentCommentParameter
import com.velrito.turnover.network.http.request.DeleteVisionCommentParameter
import com.velrito.turnover.network.http.request.FeedbackParameter
import com.velrito.turnover.network.http.request.FriendInviteParameter
import com.velrito.turnover.network.http.request.GetFriendsInfoParameter
import com.velrito.turnover.network.http.request.HandleVisionInviteParameter
import com.velrito.turnover.network.http.request.IDParameter
import com.velrito.turnover.network.http.request.JoinCircleParameter
import com.velrito.turnover.network.http.request.LikeMomentParameter
import com.velrito.turnover.network.http.request.LikeVisionParameter
import com.velrito.turnover.network.http.request.LoginParameter
import com.velrito.turnover.network.http.request.PhotoWallParameter
import com.velrito.turnover.network.http.request.ReapplyClassParameter
import com.velrito.turnover.network.http.request.RegisterParameter
import com.velrito.turnover.network.http.request.RegisterTokenParameter
import com.velrito.turnover.network.http.request.ReplyInviteParameter
import com.velrito.turnover.network.http.request.ResolveJoinCircleParameter
import com.velrito.turnover.network.http.request.ResolvingURLParameter
import com.velrito.turnover.network.http.request.SendMomentCommentParameter
import com.velrito.turnover.network.http.request.SendSmsParameter
import com.velrito.turnover.network.http.request.SendVisionCommentParameter
import com.velrito.turnover.network.http.request.SubmitClassReviewParameter
import com.velrito.turnover.network.http.request.UpdateAccountInfoParameter
import com.velrito.turnover.network.http.request.UpdateCircleAnonymousParameter
import com.velrito.turnover.network.http.request.UpdateCircleInfoParameter
import com.velrito.turnover.network.http.request.UpdateCircleJoinTypeParameter
import com.velrito.turnover.network.http.request.UpdateCircleManagersParameter
import com.velrito.turnover.network.http.request.UpdateFriendRemarkParameter
import com.velrito.turnover.network.http.request.UpdateFriendVisionParameter
import com.velrito.turnover.network.http.request.UpdateInfoParameter
import com.velrito.turnover.network.http.request.UpdateInterestBannedParameter
import com.velrito.turnover.network.http.request.UpdateMyInterestInfoParameter
import com.velrito.turnover.network.http.request.UpdateSearchMeParameter
import com.velrito.turnover.network.http.request.UpdateVisionAuthParameter
import com.velrito.turnover.network.http.response.BioVerifyTokenResultModel
import com.velrito.turnover.network.http.response.BlankModel
import com.velrito.turnover.network.http.response.CheckInterestResultModel
import com.velrito.turnover.network.http.response.CreateResultModel
import com.velrito.turnover.network.http.response.FriendResultModel
import com.velrito.turnover.network.http.response.GetMomentResultModel
import com.velrito.turnover.network.http.response.GetMomentsResultModel
import com.velrito.turnover.network.http.response.GetPhotoWallResultModel
import com.velrito.turnover.network.http.response.LoginResultModel
import com.velrito.turnover.network.http.response.ResolveJoinResultModel
import com.velrito.turnover.network.http.response.SearchFacultyResultModel
import com.velrito.turnover.network.http.response.SearchMiddleSchoolResultModel
import com.velrito.turnover.network.http.response.URIResultModel

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths that begin with a slash resolve against the host root of the configured base URL, so any
 * path segment in the base URL is dropped. A Call object runs once only, so to retry a request,
 * clone the Call or call the method again.
 */
interface ApiService {

    @POST("/sms/login")
    fun sendLoginCode(@Body body: SendSmsParameter): Call<ApiResponse<BlankModel>>

    @POST("/login")
    fun login(@Body body: LoginParameter): Call<ApiResponse<LoginResultModel>>

    /**
     * The device id is URL-encoded into the path. The BlankModel default is filled in by Kotlin at
     * the call site, because Retrofit's proxy only sees the argument actually passed, so a
     * serialized BlankModel is always sent as the PUT body.
     */
    @PUT("/account-device-information/device/logout/{deviceId}")
    fun logout(
        @Path("deviceId") deviceId: String,
        @Body body: BlankModel = BlankModel(),
    ): Call<ApiResponse<BlankModel>>

    /**
     * This annotation holds a full URL, which overrides the base URL. This request therefore goes
     * to a different host from every other endpoint here, and its payload is a bare String rather
     * than a model.
     */
    @GET("http://upload-router.example/management/file-upload/load-balancer/get-upload")
    fun getUploadUrl(): Call<ApiResponse<String>>

    /**
     * Only the annotation name reaches the query string. The argument named area is sent under the
     * key province, so renaming the Kotlin parameter changes nothing on the wire.
     */
    @GET("/school-list")
    fun searchSchool(@Query("province") area: String): Call<ApiResponse<List<SchoolModel>>>

    /**
     * Retrofit omits a query parameter whose value is null. A null faculty therefore sends no
     * faculty key at all, not an empty one, while the other four keys are always present.
     */
    @GET("/group-chat/search-by-name")
    fun searchClass(
        @Query("fuzzName") keyword: String,
        @Query("school") school: String,
        @Query("collegeCode") collegeCode: String,
        @Query("grade") grade: String,
        @Query("faculty") faculty: String?,
    ): Call<ApiResponse<List<ClassModel>>>

    /**
     * This endpoint reads data but is a POST, so the friend ids travel in the JSON body instead of
     * the query string. The trailing slash in the path is sent exactly as written.
     */
    @POST("/account/")
    fun getFriendsInfo(@Body body: GetFriendsInfoParameter): Call<ApiResponse<List<FriendModel>>>

    /**
     * The id argument is sent under the query key username.
     */
    @GET("/tcp-cluster/load-balancing")
    fun getSocketUrl(@Query("username") id: String): Call<ApiResponse<URIResultModel>>

    /**
     * The empty BlankModel body is passed only because this POST has no arguments of its own; the
     * account returned is the caller's own, identified by the request rather than by any
     * parameter.
     */
    @POST("/account/get-self")
    fun getAccountInfo(@Body body: BlankModel = BlankModel()): Call<ApiResponse<AccountModel>>

    @PUT("/account/update-info")
    fun updateAccountInfo(@Body body: UpdateAccountInfoParameter): Call<ApiResponse<BlankModel>>

    @PUT("/account/search-me")
    fun updateSearchMe(@Body body: UpdateSearchMeParameter): Call<ApiResponse<BlankModel>>

    /**
     * The friend id is substituted into the path and URL-encoded, while the changed fields go in
     * the body.
     */
    @PUT("/account-profile/{fid}")
    fun updateFriendInfo(
        @Path("fid") fid: String,
        @Body body: UpdateInfoParameter
    ): Call<ApiResponse<BlankModel>>

    /**
     * Paging is controlled by timestamp, mode and limit, the same three query keys that getMoments
     * and getVisions send. Their meaning is decided by the server; the client only forwards the
     * values.
     */
    @GET("/invite/merge-query")
    fun getInviteRecords(
        @Query("acceptor") acceptor: String,
        @Query("timestamp") time: Long,
        @Query("mode") mode: Int,
        @Query("limit") count: Int,
    ): Call<ApiResponse<List<InviteRecordModel>>>

    @POST("/friend/query/all-friend")
    fun getAllFriends(@Body body: BlankModel = BlankModel()): Call<ApiResponse<List<FriendResultModel>>>

    @POST("/friend/bind")
    fun bindFriend(@Body body: BindFriendParameter): Call<ApiResponse<BlankModel>>

    @POST("/friend/invite")
    fun inviteFriend(
        @Body body: FriendInviteParameter
    ): Call<ApiResponse<CreateResultModel>>

    @POST("/friend/invite/resolve")
    fun replyInvite(@Body body: ReplyInviteParameter): Call<ApiResponse<BlankModel>>

    @POST("/friend/set-friend-remark")
    fun updateFriendRemark(@Body body: UpdateFriendRemarkParameter): Call<ApiResponse<BlankModel>>

    /**
     * Retrofit's plain DELETE annotation cannot carry a body. Every delete in this interface that
     * sends JSON therefore uses HTTP with method DELETE and hasBody set to true.
     */
    @HTTP(method = "DELETE", path = "/friend", hasBody = true)
    fun deleteFriend(@Body body: DeleteFriendParameter): Call<ApiResponse<BlankModel>>

    /**
     * A null user leaves the user key out of the query entirely, because Retrofit drops null query
     * values.
     */
    @GET("/moment/query")
    fun getMoments(
        @Query("user") user: String?,
        @Query("limit") count: Int,
        @Query("mode") mode: Int,
        @Query("timestamp") timestamp: Long
    ): Call<ApiResponse<GetMomentsResultModel>>

    @GET("/moment/moment")
    fun getMoment(@Query("id") id: String): Call<ApiResponse<GetMomentResultModel>>

    @POST("/moment/photowall")
    fun getPhotoWall(@Body body: PhotoWallParameter): Call<ApiResponse<GetPhotoWallResultModel>>

    /**
     * This publish overload is chosen when the argument's static type is MomentModel; the overload
     * of the same name below posts a VisionModel to a different path.
     */
    @POST("/moment/new")
    fun publish(@Body body: MomentModel): Call<ApiResponse<CreateResultModel>>

    /**
     * The same IDParameter body type is shared with deleteVision; only the path decides which kind
     * of item is removed.
     */
    @HTTP(method = "DELETE", path = "/moment/del-by-id", hasBody = true)
    fun deleteMoment(@Body body: IDParameter): Call<ApiResponse<BlankModel>>

    @HTTP(method = "DELETE", path = "/moment/comment", hasBody = true)
    fun deleteMomentComment(@Body body: DeleteMomentCommentParameter): Call<ApiResponse<BlankModel>>

    @POST("/moment/comment")
    fun sendMomentComment(@Body body: SendMomentCommentParameter): Call<ApiResponse<CreateResultModel>>

    @POST("/moment/like")
    fun likeMoment(@Body body: LikeMomentParameter): Call<ApiResponse<CreateResultModel>>

    @GET("/vision/query")
    fun getVisions(
        @Query("user") user: String?,
        @Query("limit") count: Int,
        @Query("mode") mode: Int,
        @Query("timestamp") timestamp: Long
    ): Call<ApiResponse<List<VisionModel>>>

    @GET("/vision/vision")
    fun getVision(@Query("id") id: String): Call<ApiResponse<VisionModel>>

    @POST("/vision/new")
    fun publish(@Body body: VisionModel): Call<ApiResponse<CreateResultModel>>

    /**
     * This mirrors deleteMoment, sending the same IDParameter body type to the vision path.
     */
    @HTTP(method = "DELETE", path = "/vision/del-by-id", hasBody = true)
    fun deleteVision(@Body body: IDParameter): Call<ApiResponse<BlankModel>>

    @HTTP(method = "DELETE", path = "/vision/comment", hasBody = true)
    fun deleteVisionComment(@Body body: DeleteVisionCommentParameter): Call<ApiResponse<BlankModel>>

    @POST("/vision/comment")
    fun sendVisionComment(@Body body: SendVisionCommentParameter): Call<ApiResponse<CreateResultModel>>

    @POST("/vision/like")
    fun likeVision(@Body body: LikeVisionParameter): Call<ApiResponse<CreateResultModel>>

    /**
     * Both path placeholders are matched to arguments by name, not by position, and each value is
     * URL-encoded. The path uses the plural friends, unlike the other friend endpoints.
     */
    @PUT("/friends/{uid}/{fid}")
    fun updateFriendVision(
        @Path("uid") uid: String,
        @Path("fid") fid: String,
        @Body body: UpdateFriendVisionParameter
    ): Call<ApiResponse<BlankModel>>

    @POST("/friend/vision-invite")
    fun handleVisionInvite(@Body body: HandleVisionInviteParameter): Call<ApiResponse<BlankModel>>

    /**
     * The methods named Interest all call paths under hole, just as the Circle methods call paths
     * under group-chat. This one lists the caller's own interests.
     */
    @POST("/hole/get-self-all-group-chat")
    fun getAllInterests(
        @Body body: BlankModel = BlankModel()
    ): Call<ApiResponse<List<InterestModel>>>

    @POST("/group-chat/get-self-all-group-chat")
    fun getAllCircles(
        @Body body: BlankModel = BlankModel()
    ): Call<ApiResponse<List<CircleModel>>>

    @GET("/hole/search-by-fuzz-name")
    fun searchInterest(@Query("fuzzName") keyword: String): Call<ApiResponse<List<InterestModel>>>

    @GET("/hole/exists-full-name")
    fun checkInterest(@Query("fullName") name: String): Call<ApiResponse<CheckInterestResultModel>>

    @POST("/hole/create-group-chat")
    fun createInterest(
        @Body body: InterestModel
    ): Call<ApiResponse<CreateResultModel>>

    @GET("/hole/search-by-id/{byId}")
    fun getInterest(@Path("byId") id: String): Call<ApiResponse<InterestModel>>

    @GET("/group-chat/search-by-id/{byId}")
    fun getCircle(@Path("byId") cid: String): Call<ApiResponse<CircleModel>>

    /**
     * This reuses UpdateCircleInfoParameter as its body, so a change to that class alters both the
     * interest update and the circle update requests.
     */
    @PUT("/hole/update-by-id/{id}")
    fun updateInterest(
        @Path("id") id: String,
        @Body body: UpdateCircleInfoParameter
    ): Call<ApiResponse<BlankModel>>

    /**
     * Unlike most updates here, this one returns the full InterestModel, so the caller can take
     * the server's copy instead of patching local state.
     */
    @PUT("/hole/member-info")
    fun updateMyInterestInfo(
        @Body body: UpdateMyInterestInfoParameter
    ): Call<ApiResponse<InterestModel>>

    @PUT("/hole/banned")
    fun updateInterestBanned(
        @Body body: UpdateInterestBannedParameter
    ): Call<ApiResponse<InterestModel>>

    @POST("/hole/join")
    fun addInterestMembers(@Body body: AddCircleMembersParameter): Call<ApiResponse<BlankModel>>

    /**
     * This sends the same parameter type as deleteInterestMembers but posts to a different path
     * and returns the updated InterestModel instead of an empty payload.
     */
    @POST("/hole/blocked")
    fun blockInterestMembers(@Body body: DeleteCircleMembersParameter): Call<ApiResponse<InterestModel>>

    @POST("/hole/quit")
    fun deleteInterestMembers(@Body body: DeleteCircleMembersParameter): Call<ApiResponse<BlankModel>>

    @POST("/group-chat/create-group-chat")
    fun createCircle(
        @Body body: CircleModel
    ): Call<ApiResponse<CreateResultModel>>

    /**
     * Three updateCircle overloads and updateCircleManagers all PUT to this same URL. Kotlin
     * selects the overload from the body's static type, and each body class serializes only the
     * fields for its kind of change.
     */
    @PUT("/group-chat/update-by-id/{cid}")
    fun updateCircle(
        @Path("cid") cid: String,
        @Body body: UpdateCircleInfoParameter
    ): Call<ApiResponse<BlankModel>>

    @PUT("/group-chat/update-by-id/{cid}")
    fun updateCircle(
        @Path("cid") cid: String,
        @Body body: UpdateCircleJoinTypeParameter
    ): Call<ApiResponse<BlankModel>>

    @PUT("/group-chat/update-by-id/{cid}")
    fun updateCircle(
        @Path("cid") cid: String,
        @Body body: UpdateCircleAnonymousParameter
    ): Call<ApiResponse<BlankModel>>

    @POST("/group-chat/join")
    fun addCircleMembers(@Body body: AddCircleMembersParameter): Call<ApiResponse<BlankModel>>

    @POST("/group-chat/quit")
    fun deleteCircleMembers(@Body body: DeleteCircleMembersParameter): Call<ApiResponse<BlankModel>>

    @POST("/group-chat/invite")
    fun applyToJoinCircle(@Body body: JoinCircleParameter): Call<ApiResponse<CircleModel>>

    @POST("/group-chat/invite/resolve")
    fun resolveJoinCircle(@Body body: ResolveJoinCircleParameter): Call<ApiResponse<ResolveJoinResultModel>>

    /**
     * This shares the update-by-id URL with the updateCircle overloads and differs from them only
     * in its body type.
     */
    @PUT("/group-chat/update-by-id/{cid}")
    fun updateCircleManagers(@Path("cid") cid: String, @Body body: UpdateCircleManagersParameter): Call<ApiResponse<BlankModel>>

    /**
     * Class endpoints reuse the circle request types and return a CircleModel, so classes come
     * back in the same shape as circles.
     */
    @POST("/class/new")
    fun createClass(
        @Body body: CreateClassParameter
    ): Call<ApiResponse<CircleModel>>

    @POST("/class/join")
    fun addClassMembers(@Body body: AddCircleMembersParameter): Call<ApiResponse<BlankModel>>

    @POST("/class/quit")
    fun deleteClassMembers(@Body body: DeleteCircleMembersParameter): Call<ApiResponse<BlankModel>>

    /**
     * Applying to a class returns a CircleModel, just as applyToJoinCircle does for circles.
     */
    @POST("/class/apply")
    fun applyJoinClass(@Body body: JoinCircleParameter): Call<ApiResponse<CircleModel>>

    @POST("/class/reapply")
    fun reapplyClass(@Body body: ReapplyClassParameter): Call<ApiResponse<BlankModel>>

    /**
     * This posts the same request type as resolveJoinCircle and returns the same result model, but
     * under the class path.
     */
    @POST("/class/apply/resolve")
    fun resolveJoinClass(@Body body: ResolveJoinCircleParameter): Call<ApiResponse<ResolveJoinResultModel>>

    /**
     * Registration returns a LoginResultModel, the same payload type as login.
     */
    @POST("/account/new")
    fun register(
        @Body body: RegisterParameter
    ): Call<ApiResponse<LoginResultModel>>

    @POST("/review/apply-for-create-group")
    fun submitClassReview(@Body body: SubmitClassReviewParameter): Call<ApiResponse<BlankModel>>

    @POST("/school-info/secondary-school")
    fun createMiddleSchool(
        @Body body: CreateMiddleSchoolParameter
    ): Call<ApiResponse<BlankModel>>

    /**
     * The GET and the POST above share this path and differ only in HTTP method; the area argument
     * is sent under the key region.
     */
    @GET("/school-info/secondary-school")
    fun searchMiddleSchool(@Query("region") area: String): Call<ApiResponse<SearchMiddleSchoolResultModel>>

    @POST("/school-info/department")
    fun createFaculty(
        @Body body: CreateFacultyParameter
    ): Call<ApiResponse<BlankModel>>

    /**
     * The school id argument is sent under the query key schoolCode.
     */
    @GET("/school-info/department")
    fun searchFaculty(@Query("schoolCode") schoolId: String): Call<ApiResponse<SearchFacultyResultModel>>

    /**
     * Of the two bio-verify calls, which both send an empty BlankModel, only getBioVerifyToken
     * returns a payload; this one reports its outcome only through the ApiResponse wrapper.
     */
    @POST("/alicloud/verify")
    fun checkBioVerifyToken(
        @Body body: BlankModel = BlankModel()
    ): Call<ApiResponse<BlankModel>>

    @POST("/alicloud/register-token")
    fun getBioVerifyToken(
        @Body body: BlankModel = BlankModel()
    ): Call<ApiResponse<BioVerifyTokenResultModel>>

    @POST("/hole/recommend")
    fun getRecommendInterest(
        @Body body: BlankModel = BlankModel()
    ): Call<ApiResponse<List<InterestModel>>>

    /**
     * The phone argument goes into the path and is URL-encoded.
     */
    @PUT("/account-device-information/{phone}")
    fun registerToken(@Path("phone") phone: String, @Body body: RegisterTokenParameter): Call<ApiResponse<BlankModel>>

    @POST("/common/link-resolv")
    fun parseLink(@Body body: ResolvingURLParameter): Call<ApiResponse<LinkModel>>

    /**
     * The submit name is overloaded: a FeedbackParameter posts here, while a ComplaintModel posts
     * to the complaint path.
     */
    @POST("/feedback")
    fun submit(@Body body: FeedbackParameter): Call<ApiResponse<BlankModel>>

    /**
     * The caller's id is part of the path, and the blacklist data travels in the body.
     */
    @POST("/backup-transaction/{myId}")
    fun backupBlocker(@Path("myId") id: String, @Body body: BackupBlackListParameter): Call<ApiResponse<BlankModel>>

    @POST("/complaint")
    fun submit(@Body body: ComplaintModel): Call<ApiResponse<BlankModel>>

    @PUT("/friend/hide-my-vision")
    fun updateVisionAuth(@Body body: UpdateVisionAuthParameter): Call<ApiResponse<BlankModel>>
}
