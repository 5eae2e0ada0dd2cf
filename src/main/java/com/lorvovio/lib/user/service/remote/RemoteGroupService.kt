/*
 * Suspending front for IGroupService: each method starts the Retrofit call and awaits its
 * Deferred, so callers get the BaseResponse directly, and a failed call throws at await.
 * createGroup turns its request object into a JSON body with Gson, and the member methods join ids
 * with commas.
 */
package com.lorvovio.lib.user.service.remote

import com.lorvovio.lib.user.db.model.Group
import com.lorvovio.lib.user.db.model.User
import com.lorvovio.lib.user.service.bean.CreateGroupRequest
import com.lorvovio.network.sdk.BaseResponse
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit

class RemoteGroupService(val retrofit: Retrofit) {
  /**
   * Created on first access of value, so retrofit.create runs only when the first call is made,
   * not at construction.
   */
  val service: Lazy<IGroupService> = lazy { retrofit.create(IGroupService::class.java) }
  val gson = Gson()

  /**
   * 创建群聊
   */
  suspend fun createGroup(
    createGroupRequest: CreateGroupRequest
  ): BaseResponse<Group> {
    // Serialises the request to a UTF-8 JSON string and labels it application/json so the server
    // reads it as JSON.
    val body = gson.toJson(createGroupRequest).toRequestBody("application/json; charset=utf-8".toMediaType())
    return service.value.createGroup(body).await()
  }

  /**
   * 删除群
   */
  suspend fun deleteGroup(groupId: Long): BaseResponse<Any> {
    return service.value.deleteGroup(groupId).await()
  }

  /**
   * 获取群成员
   */
  suspend fun groupMembers(groupId: Long): BaseResponse<List<User>> {
    return service.value.groupMembers(groupId).await()
  }

  /**
   * 获取我的群
   */
  suspend fun myGroups(): BaseResponse<List<Group>> {
    return service.value.myGroups().await()
  }

  /**
   * 获取群详情
   */
  suspend fun getGroup(groupId: Long): BaseResponse<Group> {
    return service.value.getGroup(groupId).await()
  }

  /**
   * 添加群成员
   */
  suspend fun addGroupMember(
    groupId: Long,
    userIds: List<Long>
  ): BaseResponse<Any> {
    // Ids become one comma-separated field, for example [3, 7, 12] gives "3,7,12"; an empty list
    // sends an empty field.
    return service.value.addGroupMember(groupId, userIds.joinToString(",")).await()
  }

  /**
   * 移出群成员
   */
  suspend fun removeGroupMember(
    groupId: Long,
    userIds: List<Long>
  ): BaseResponse<Any> {
    // Uses the same comma joining as addGroupMember.
    return service.value.removeGroupMember(groupId, userIds.joinToString(",")).await()
  }
}
