/*
 * Pairs a local user cache over UserDao with two Retrofit interfaces built from the given
 * Retrofit. Lookups, friends, the own profile and search go to IUserService, and avatar upload
 * tokens go to IFileService. Each forwarding method returns the remote call as it is, leaving
 * await and error handling to the caller.
 */
package com.lorvovio.lib.user.service

import com.lorvovio.lib.user.db.dao.UserDao
import com.lorvovio.lib.user.service.local.LocalUserService
import com.lorvovio.lib.user.service.remote.IFileService
import com.lorvovio.lib.user.service.remote.IUserService
import okhttp3.RequestBody
import retrofit2.Retrofit

/**
 * 用户服务：本地用户缓存和服务端用户接口
 */
class UserService(val retrofit: Retrofit, userDao: UserDao) {
  val localUserService = LocalUserService(userDao)

  /**
   * Created on first use, like RemoteGroupService.service.
   */
  val service: Lazy<IUserService> = lazy { retrofit.create(IUserService::class.java) }
  /**
   * Like service, this interface is built only on its first use, here by getAvatarUpToken.
   */
  val fileService: Lazy<IFileService> = lazy { retrofit.create(IFileService::class.java) }

  fun userInfo(userId: Long) = service.value.userInfo(userId)

  fun usersInfo(body: RequestBody) = service.value.usersInfo(body)

  fun myFriends() = service.value.myFriends()

  fun myInfo() = service.value.myInfo()

  fun searchUser(searchStr: String) = service.value.searchUser(searchStr)

  fun getAvatarUpToken(key: String) = fileService.value.getAvatarUpToken(key)
}
