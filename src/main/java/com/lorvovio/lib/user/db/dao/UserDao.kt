/*
 * Stores and looks up im_user rows, with lookups by id, an update that changes only the avatar, a
 * LIKE search and a Flow of one user.
 */
package com.lorvovio.lib.user.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorvovio.lib.user.db.model.User
import kotlinx.coroutines.flow.Flow

@Dao
abstract class UserDao {

    /**
     * The stored row is replaced in full, so any field left at its default overwrites the stored
     * value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(user: User)

    /**
     * 更新头像
     */
    @Query("update im_user set avatar_url = :avatar where id = :userId")
    abstract suspend fun updateAvatar(userId: Long, avatar: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun batchInsert(users: List<User>)

    @Query("select * from im_user where id = :userId")
    abstract suspend fun findUserByUserId(userId: Long): User?

    @Query("select * from im_user where id in (:userids)")
    abstract suspend fun findAllUserByUserIdIn(userids: List<Long>): List<User>

    // 模糊搜索
    @Query("select * from im_user where user_name like :searchStr or phone_number like :searchStr or email like :searchStr")
    abstract suspend fun searchByUserNameOrPhoneOrEmailLike(searchStr: String): List<User>

    /**
     * Emits null while no user has this id, then emits again after each change to im_user.
     */
    @Query("select * from im_user where id = :userId")
    abstract fun getUserFlow(userId: Long): Flow<User?>
}
