/*
 * Retrofit declarations for user lookups: one user by id, several users through a posted request
 * body, the current user's friends and profile, and a search by user name, phone number or email.
 */
package com.lorvovio.lib.user.service.remote

import com.lorvovio.lib.user.db.model.User
import com.lorvovio.network.sdk.BaseResponse
import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface IUserService {

  /**
   * 获取用户信息
   */
  @GET("api/v1/user/{userId}/info")
  fun userInfo(@Path("userId") userId: Long): Deferred<BaseResponse<User>>

  /**
   * 批量获取用户信息
   */
  @POST("api/v1/users/info")
  fun usersInfo(
    @Body body: RequestBody,
  ): Deferred<BaseResponse<List<User>>>

  /**
   * Unlike IFriendService.getUserFriends, this takes no user id and returns a list of User objects
   * directly.
   */
  @GET("api/v1/my/friends")
  fun myFriends(): Deferred<BaseResponse<List<User>>>

  /**
   * 获取用户信息
   */
  @GET("api/v1/user/me")
  fun myInfo(): Deferred<BaseResponse<User>>

  /**
   * 根据用户名/手机号/邮箱查询用户
   */
  @GET("api/v1/search/user/like/{searchStr}")
  fun searchUser(@Path("searchStr") searchStr: String): Deferred<BaseResponse<List<User>>>
}
