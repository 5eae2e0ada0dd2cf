/*
 * Retrofit declarations for the group endpoints, each returning a Deferred BaseResponse.
 * createGroup takes a prebuilt RequestBody, and member add and remove are form-encoded posts that
 * carry all user ids as one userIds string. RemoteGroupService builds both of these forms.
 */
package com.lorvovio.lib.user.service.remote

import com.lorvovio.lib.user.db.model.Group
import com.lorvovio.lib.user.db.model.User
import com.lorvovio.network.sdk.BaseResponse
import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Deferred return types need a Retrofit call adapter that produces Deferred. myGroups takes no id,
 * so the server must work out the current user from the request, whereas getUserGroups names the
 * user in the path.
 */
interface IGroupService {
  /**
   * 创建群组
   */
  @POST("api/v1/group/create")
  fun createGroup(
      @Body request: RequestBody
  ): Deferred<BaseResponse<Group>>

  /**
   * 删除群
   */
  @POST("api/v1/group/{groupId}/delete")
  fun deleteGroup(@Path("groupId") groupId: Long): Deferred<BaseResponse<Any>>

  /**
   * 获取群成员
   */
  @GET("api/v1/group/{groupId}/member/all")
  fun groupMembers(@Path("groupId") groupId: Long): Deferred<BaseResponse<List<User>>>

  /**
   * 获取我的群
   */
  @GET("api/v1/my/group")
  fun myGroups(): Deferred<BaseResponse<List<Group>>>

  /**
   * 获取群详情
   */
  @GET("api/v1/group/{groupId}/info")
  fun getGroup(@Path("groupId") groupId: Long): Deferred<BaseResponse<Group>>

  /**
   * 获取用户群组
   */
  @GET("api/v1/user/{userId}/group/all")
  fun getUserGroups(@Path("userId") userId: Long): Deferred<BaseResponse<List<Group>>>

  /**
   * 添加群成员
   */
  @POST("api/v1/group/{groupId}/member/add")
  @FormUrlEncoded
  fun addGroupMember(
      @Path("groupId") groupId: Long,
      @Field("userIds") userIds: String
  ): Deferred<BaseResponse<Any>>

  /**
   * 移出群成员
   */
  @POST("api/v1/group/{groupId}/member/remove")
  @FormUrlEncoded
  fun removeGroupMember(
      @Path("groupId") groupId: Long,
      @Field("userIds") userIds: String
  ): Deferred<BaseResponse<Any>>
}
