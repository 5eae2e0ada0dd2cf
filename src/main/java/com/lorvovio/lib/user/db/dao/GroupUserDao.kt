/*
 * Maintains the group_user rows, one for each group and user pair, and prunes them down to a kept
 * set of ids.
 */
package com.lorvovio.lib.user.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lorvovio.lib.user.db.model.GroupUser

@Dao
interface GroupUserDao {

    /**
     * The unique group_id and user_id index is the conflict target, so inserting an existing pair
     * replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(groupUser: GroupUser)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(groupUsers: List<GroupUser>)

    @Update
    suspend fun update(groupUser: GroupUser): Int

    @Query("select group_id from group_user where user_id = :userId")
    suspend fun findAllGroupIdByUserId(userId: Long): List<Long>

    @Query("select user_id from group_user where group_id = :groupId")
    suspend fun findAllUserIdByGroupId(groupId: Long): List<Long>

    @Query("select * from group_user where group_id = :groupId")
    suspend fun findAllByGroupId(groupId: Long): List<GroupUser>

    /**
     * Because SQL "not in" with an empty list is true for every row, an empty includeGroupId
     * removes all of the user's memberships.
     */
    @Query("delete from group_user where user_id = :userId and group_id not in (:includeGroupId)")
    suspend fun removeByUserIdAndGroupIdNotIn(userId: Long, includeGroupId: List<Long>)

    @Query("delete from group_user where group_id = :groupId and user_id not in (:includeUserId)")
    suspend fun removeByGroupIdAndUserIdNotIn(groupId: Long, includeUserId: List<Long>)

}
