/*
 * Fetches a user's friend list and removes friends through the remote service, then mirrors the
 * result into the local tables. Each operation runs as a coroutine on the IO dispatcher under a
 * supervisor job, so one failed call does not cancel the others. Remote records are stamped with
 * ownerId before they are written. getUserFriendFlow starts a background sync and returns the
 * local flow without waiting for that sync.
 */
package com.lorvovio.lib.user.service

import com.lorvovio.lib.comm.IResult
import com.lorvovio.lib.user.db.dao.UserDao
import com.lorvovio.lib.user.db.dao.UserFriendDao
import com.lorvovio.lib.user.service.local.LocalUserFriendService
import com.lorvovio.lib.user.service.remote.RemoteUserFriendService
import com.lorvovio.network.sdk.exception.HttpCodeException
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import retrofit2.Retrofit
import timber.log.Timber

/**
 * 用户好友：
 */
class UserFriendService(
    val retrofit: Retrofit,
    val friendDao: UserFriendDao,
    val userDao: UserDao,
) : CoroutineScope by CoroutineScope(Dispatchers.IO + SupervisorJob()) {

    val localService = LocalUserFriendService(friendDao)

    val remoteService = RemoteUserFriendService(retrofit)


    /**
     * The local row is deleted only after the server reports success, so a rejected request leaves
     * local data unchanged. Thrown exceptions come back as a failure result rather than
     * propagating.
     */
    fun removeUserFriendAsync(
        ownerId: Long,
        userId: Long,
        friendId: Long
    ) = async {
        try {
            val result = remoteService.removeUserFriend(
                userId,
                friendId
            ).await()
            if (!result.isSuccess()) {
                return@async IResult.failure(
                    HttpCodeException(result.code, result.message)
                )
            }

            localService.removeUserFriend(
                ownerId,
                userId,
                friendId
            )
            return@async IResult.success(true)
        } catch (e: Exception) {
            return@async IResult.failure(e)
        }
    }

    /**
     * Returns the remote payload after storing it locally. A successful response with a null
     * payload hits the `!!` below, and the catch turns that into a failure.
     */
    fun getUserFriendAsync(
        ownerId: Long,
        userId: Long
    ) = async {
        try {
            val result = remoteService.getUserFriends(
                userId
            ).await()

            if (!result.isSuccess()) {
                return@async IResult.failure(
                    HttpCodeException(result.code, result.message)
                )
            }

            result.result?.also {
                it.friendInfos.forEach { it.ownerId = ownerId }
                userDao.batchInsert(it.friendInfos)
                // Stale rows are pruned before inserting. For example, local friends {1,2,3} and
                // remote {2,3} drop friend 1, then batchInsert writes 2 and 3.
                localService.removeByFriendIdNotIn(
                    ownerId,
                    userId,
                    it.userFriends.map { it.friendId }
                )
                it.userFriends.forEach { it.ownerId = ownerId }
                localService.batchInsert(it.userFriends)
            }

            return@async IResult.success(result.result!!)
        } catch (e: Exception) {
            return@async IResult.failure(e)
        }
    }

    /**
     * Does the same storage work as getUserFriendAsync, but errors are only logged and the
     * Deferred carries no result.
     */
    fun syncUserFriend(
        ownerId: Long,
        userId: Long
    ) = async {
        Timber.e("ownerId:$ownerId userId:$userId")
        try {

            val result = remoteService.getUserFriends(
                userId
            ).await()

            if (!result.isSuccess()) {
                return@async
            }

            result.result?.also {

                it.userFriends.forEach {
                    it.ownerId = ownerId
                }

                it.friendInfos.forEach {
                    it.ownerId = ownerId
                }

                val gson = Gson()
                Timber.e("result:${gson.toJson(it)}")

                userDao.batchInsert(it.friendInfos)

                localService.removeByFriendIdNotIn(
                    ownerId,
                    userId,
                    it.userFriends.map { it.friendId }
                )
                localService.batchInsert(it.userFriends)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * The sync Deferred is discarded, so callers never observe sync errors.
     */
    fun getUserFriendFlow(
        ownerId: Long,
        userId: Long
    ) = kotlin.run {
        syncUserFriend(
            ownerId,
            userId
        )

        localService.getUserFriendFlow(ownerId, userId)
    }

}
