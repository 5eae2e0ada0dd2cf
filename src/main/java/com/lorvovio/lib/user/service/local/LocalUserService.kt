/*
 * Thin wrapper over UserDao for locally stored User rows; each method makes one DAO call with the
 * same arguments and returns its result.
 */
package com.lorvovio.lib.user.service.local

import com.lorvovio.lib.user.db.dao.UserDao
import com.lorvovio.lib.user.db.model.User
import kotlinx.coroutines.flow.Flow

class LocalUserService(val userDao: UserDao) {
  /**
   * Only calls userDao.insert, so whether an existing row is updated depends on that DAO method's
   * conflict handling.
   */
  suspend fun insertOrUpdateAsync(user: User) {
    userDao.insert(user)
  }

  suspend fun updateAvatar(userId: Long, avatar: String) {
    userDao.updateAvatar(userId, avatar)
  }

  fun getUserFlow(userId: Long): Flow<User?> {
    return userDao.getUserFlow(userId)
  }

  suspend fun findUserByUserId(userId: Long): User? {
    return userDao.findUserByUserId(userId)
  }

  suspend fun findAllUserByUserIdIn(userids: List<Long>): List<User> {
    return userDao.findAllUserByUserIdIn(userids)
  }

  /**
   * searchStr is passed unchanged, so any wildcard wrapping for the like match happens in the DAO
   * query.
   */
  suspend fun searchUserByUserNameOrPhoneNumberOrEmailLike(searchStr: String): List<User> {
    return userDao.searchByUserNameOrPhoneOrEmailLike(searchStr)
  }
}
