/*
 * Keeps friend links, where each row under an owner_id and user_id names one friend_id. The links
 * can be pruned, and the friends are read back as im_user rows through a subquery.
 */
package com.lorvovio.lib.user.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorvovio.lib.user.db.model.User
import com.lorvovio.lib.user.db.model.UserFriend
import kotlinx.coroutines.flow.Flow

@Dao
interface UserFriendDao {

    /**
     * The unique index over owner_id, user_id and friend_id decides conflicts, so inserting a
     * triple that already exists replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(userFriend: UserFriend)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun batchInsert(userFriends: List<UserFriend>)

    @Query("delete from user_friend where owner_id = :ownerId AND user_id = :userId")
    suspend fun removeByUserId(ownerId:Long, userId: Long)

    /**
     * Because "not in" with an empty list is true for every row, an empty includeFriendId deletes
     * every friend of the user.
     */
    @Query("delete from user_friend where owner_id = :ownerId AND user_id = :userId AND friend_id not in (:includeFriendId)")
    suspend fun removeByFriendIdNotIn(ownerId:Long, userId: Long, includeFriendId: List<Long>)

    @Query("select * from user_friend where owner_id = :ownerId AND user_id = :userId")
    suspend fun getUserFriend(ownerId: Long, userId: Long): List<UserFriend>

    @Query("select * from im_user where id in (select friend_id from user_friend where owner_id = :ownerId AND user_id = :userId)")
    fun getUserFriendFlow(ownerId: Long, userId: Long): Flow<List<User>>

    @Query("delete from user_friend where owner_id = :ownerId AND user_id = :userId AND friend_id = :friendId")
    suspend fun removeUserFriend(ownerId: Long, userId: Long, friendId: Long)
}
