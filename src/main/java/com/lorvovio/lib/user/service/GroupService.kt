/*
 * Coordinates group operations between a remote Retrofit-backed service and a local database
 * store, running each call on a scope backed by the IO dispatcher. Create and delete go to the
 * server first and mirror a successful result locally. Reads either check the local copy before
 * going remote or return a local Flow while a background sync refreshes it. Outcomes are wrapped
 * in IResult, with thrown exceptions and most non-success responses captured as failures.
 */
package com.lorvovio.lib.user.service

import android.content.res.Resources
import com.lorvovio.lib.comm.IResult
import com.lorvovio.lib.user.db.UserDatabase
import com.lorvovio.lib.user.db.model.Group
import com.lorvovio.lib.user.db.model.User
import com.lorvovio.lib.user.service.bean.CreateGroupRequest
import com.lorvovio.lib.user.service.local.LocalGroupService
import com.lorvovio.lib.user.service.remote.RemoteGroupService
import com.lorvovio.network.sdk.exception.HttpCodeException
import java.sql.Timestamp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import retrofit2.Retrofit
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

/**
 * 群组服务主类
 */
class GroupService(val retrofit: Retrofit, val db: UserDatabase) : CoroutineScope {

  /**
   * SupervisorJob keeps one failed request from cancelling the scope or the other calls running in
   * it.
   */
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  /**
   * Exposing the private scope's context lets the bare async and launch calls below run on
   * Dispatchers.IO under the shared supervisor.
   */
  override val coroutineContext: CoroutineContext
    get() = scope.coroutineContext

  val localGroupService = LocalGroupService(db)

  val userService = UserService(retrofit, db.userDao())

  val remoteGroupService: RemoteGroupService = RemoteGroupService(retrofit)

  /**
   * 创建群组
   */
  fun createGroupAsync(createGroupRequest: CreateGroupRequest) = async {
    // Exceptions become failure results, so awaiting the Deferred yields an IResult instead of
    // rethrowing.
    try {
      val response = remoteGroupService.createGroup(createGroupRequest)
      val group = response.result
      if (response.isSuccess.not()) {
        return@async IResult.failure(HttpCodeException(response.code, response.message))
      }
      // The group is stored locally only after the server accepts it, so a rejected request leaves
      // the database unchanged.
      localGroupService.saveGroup(group!!)
      return@async IResult.success(group)
    } catch (e: Exception) {
      return@async IResult.failure<Group>(e)
    }
  }

  /**
   * 删除群组
   */
  fun deleteGroupAsync(groupId: Long) = async {
    try {
      val response = remoteGroupService.deleteGroup(groupId)
      if (response.isSuccess.not()) {
        return@async IResult.failure(HttpCodeException(response.code, response.message))
      }

      localGroupService.deleteGroup(groupId)
      return@async IResult.success(true)
    } catch (e: Exception) {
      return@async IResult.failure<Boolean>(e)
    }
  }

  /**
   * 获取群组信息
   */
  fun getGroupAsync(groupId: Long) = async {
    // A stored group is returned without any network request; only on a miss is it fetched
    // remotely and then cached for later calls.
    val localGroup = localGroupService.getGroupByGroupId(groupId)
    if (localGroup != null) {
      return@async IResult.success(localGroup)
    }

    try {
      val groupResponse = remoteGroupService.getGroup(groupId)

      val group = if (groupResponse.isSuccess && groupResponse.result != null) {
        groupResponse.result!!
      } else {
        // A non-success response or an empty result is reported as Resources.NotFoundException, so
        // the server's code and message are not passed on here.
        return@async IResult.failure<Group>(Resources.NotFoundException())
      }

      localGroupService.saveGroup(group)
      return@async IResult.success(group)
    } catch (e: Exception) {
      return@async IResult.failure<Group>(e)
    }
  }

  fun getGroupFlow(groupId: Long): Flow<Group?> {
    // The returned Flow is available at once, and it may emit null until this job fetches a
    // missing group and saves it, which makes the flow emit again.
    launch {
      if (localGroupService.existsGroup(groupId).not()) {
        _syncGroup(groupId)
      }
    }
    return localGroupService.getGroupFlowbyGroupId(groupId)
  }

  fun syncGroupMember(groupId: Long) = async {
    try {
      val response = remoteGroupService.groupMembers(groupId)
      if (response.isSuccess.not()) {
        return@async IResult.failure<List<User>>(HttpCodeException(response.code, response.message))
      }
      val result = response.result!!
      localGroupService.saveGroupUsers(groupId, result)
      return@async IResult.success(result)
    } catch (e: Exception) {
      return@async IResult.failure<List<User>>(e)
    }
  }

  fun groupMemeberFlow(groupId: Long): Flow<List<User>> {
    // The Deferred is discarded, so a failed sync is silent and the flow keeps showing whatever
    // members are already stored.
    syncGroupMember(groupId)
    return localGroupService.getGroupUserFlow(groupId)
  }

  fun addGroupMembers(groupId: Long, userIds: List<Long>) = async {
    try {
      val response = remoteGroupService.addGroupMember(groupId, userIds)
      // Unlike create and delete, this writes nothing locally, so member flows change only after
      // syncGroupMember runs again.
      return@async if (response.isSuccess) {
        IResult.success(response.result!!)
      } else {
        IResult.failure<Any>(HttpCodeException(response.code, response.message))
      }
    } catch (e: Exception) {
      return@async IResult.failure<Any>(e)
    }
  }

  fun removeGroupMember(groupId: Long, userIds: List<Long>) = async {
    try {
      val response = remoteGroupService.removeGroupMember(groupId, userIds)
      return@async if (response.isSuccess) {
        IResult.success(response.result!!)
      } else {
        return@async IResult.failure<Any>(HttpCodeException(response.code, response.message))
      }
    } catch (e: Exception) {
      return@async IResult.failure<Any>(e)
    }

  }

  /**
   * Both failed responses and exceptions are dropped here, and only exceptions are logged, because
   * its caller reads the result only through the local flow.
   */
  private suspend fun _syncGroup(groupId: Long) {
    try {
      val response = remoteGroupService.getGroup(groupId)
      if (response.isSuccess.not()) {
        return
      }

      if (response.result == null) {
        return
      }

      localGroupService.saveGroup(response.result!!)
    } catch (e: Exception) {
      Timber.e(e, "sync group:$groupId error")
    }
  }

  fun syncUserGroup(userId: Long) = async {
    val response = try {
      remoteGroupService.myGroups()
    } catch (e: Exception) {
      return@async IResult.failure<List<Group>>(e)
    }

    // A success response with a null result is treated as a failure too.
    if (response.isSuccess.not() || response.result == null) {
      return@async IResult.failure<List<Group>>(
          HttpCodeException(response.code, response.message))
    }

    // apply changes each returned group in place, setting its update time to the moment of this
    // sync before it is saved.
    val groupList = response.result!!.apply {
      forEach {
        it.updateTime = Timestamp(System.currentTimeMillis())
      }
    }

    localGroupService.saveUserGroup(userId, groupList)

    return@async IResult.success(groupList)
  }

  fun getUserGroups(userId: Long) = async {
    // The sync result is ignored, so even after a network failure this succeeds with whatever
    // groups are stored for the user.
    syncUserGroup(userId).await()
    IResult.success(localGroupService.findAllGroupByUserId(userId))
  }

  fun getUserGroupFlow(userId: Long): Flow<List<Group>> {
    syncUserGroup(userId)
    return localGroupService.getUserGroupFlow(userId)
  }
}
