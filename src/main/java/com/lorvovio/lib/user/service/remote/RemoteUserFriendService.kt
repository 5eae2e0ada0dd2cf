/*
 * Hands out IFriendService calls as Deferred values without awaiting them, unlike
 * RemoteGroupService, so callers must await the result and handle any failure themselves.
 */
package com.lorvovio.lib.user.service.remote

import com.lorvovio.lib.user.service.bean.UserFriendInfo
import com.lorvovio.network.sdk.BaseResponse
import kotlinx.coroutines.Deferred
import retrofit2.Retrofit

class RemoteUserFriendService(val retrofit: Retrofit) {
  /**
   * Retrofit builds the IFriendService proxy the first time value is read.
   */
  val service: Lazy<IFriendService> = lazy { retrofit.create(IFriendService::class.java) }

  fun getUserFriends(userId: Long): Deferred<BaseResponse<UserFriendInfo>> {
    return service.value.getUserFriends(userId)
  }

  fun addUserFriend(userId: Long, friendId: Long): Deferred<BaseResponse<Any>> {
    return service.value.addUserFriend(userId, friendId)
  }

  fun removeUserFriend(userId: Long, friendId: Long): Deferred<BaseResponse<Any>> {
    return service.value.removeUserFriend(userId, friendId)
  }
}
