/*
 * Wraps UserFriendDao so callers can read and change locally stored friend rows keyed by an owner
 * id and a user id. Every method passes its arguments unchanged to the DAO method of the same
 * name. Writes and one-shot reads are suspend functions, while getUserFriendFlow returns a Flow
 * without suspending.
 */
package com.lorvovio.lib.user.service.local

import com.lorvovio.lib.user.db.dao.UserFriendDao
import com.lorvovio.lib.user.db.model.User
import com.lorvovio.lib.user.db.model.UserFriend
import kotlinx.coroutines.flow.Flow

class LocalUserFriendService(val friendDao: UserFriendDao) {

  suspend fun insert(userFriend: UserFriend) {
    friendDao.insert(userFriend)
  }

  suspend fun batchInsert(userFriends: List<UserFriend>) {
    friendDao.batchInsert(userFriends)
  }

  suspend fun removeByUserId(ownerId: Long, userId: Long) {
    friendDao.removeByUserId(ownerId, userId)
  }

  /**
   * includeFriendId goes to the DAO exactly as given, so what an empty list does depends only on
   * that DAO query.
   */
  suspend fun removeByFriendIdNotIn(ownerId: Long, userId: Long, includeFriendId: List<Long>) {
    friendDao.removeByFriendIdNotIn(ownerId, userId, includeFriendId)
  }

  suspend fun removeUserFriend(ownerId: Long, userId: Long, friendId: Long) {
    friendDao.removeUserFriend(ownerId, userId, friendId)
  }

  suspend fun getUserFriend(ownerId: Long, userId: Long): List<UserFriend> {
    return friendDao.getUserFriend(ownerId, userId)
  }

  /**
   * Unlike getUserFriend, this yields User rows rather than UserFriend rows, and the Flow comes
   * straight from the DAO.
   */
  fun getUserFriendFlow(ownerId: Long, userId: Long): Flow<List<User>> {
    return friendDao.getUserFriendFlow(ownerId, userId)
  }
}
