/*
 * Retrofit declarations for the friend endpoints: list a user's friends, or add or remove one
 * friend, with both ids placed in the URL path.
 */
package com.lorvovio.lib.user.service.remote

import com.lorvovio.lib.user.service.bean.UserFriendInfo
import com.lorvovio.network.sdk.BaseResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface IFriendService {
  /**
   * Returns one UserFriendInfo wrapper rather than a list, while add and remove return
   * BaseResponse<Any> with an untyped payload.
   */
  @GET("api/v1/user/{userId}/friend/all")
  fun getUserFriends(@Path("userId") userId: Long): Deferred<BaseResponse<UserFriendInfo>>

  /**
   * 添加好友
   */
  @POST("api/v1/user/{userId}/friend/add/{friendId}")
  fun addUserFriend(
      @Path("userId") userId: Long,
      @Path("friendId") friendId: Long
  ): Deferred<BaseResponse<Any>>

  /**
   * 删除好友
   */
  @POST("api/v1/user/{userId}/friend/remove/{friendId}")
  fun removeUserFriend(@Path("userId") userId: Long,
                       @Path("friendId") friendId: Long): Deferred<BaseResponse<Any>>
}
