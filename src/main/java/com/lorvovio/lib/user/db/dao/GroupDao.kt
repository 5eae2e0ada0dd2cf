/*
 * Reads and writes rows of the _group table through Room and resolves group membership through the
 * group_user link table. Suspend calls return one result, while the Flow queries re-emit whenever
 * a table they read changes, including group_user in the subqueries.
 */
package com.lorvovio.lib.user.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorvovio.lib.user.db.model.Group
import com.lorvovio.lib.user.db.model.User
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {

    /**
     * With REPLACE, a group whose group_id is already stored is deleted and then inserted again
     * with the new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: Group)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroups(groups: List<Group>)

    @Query("select exists (select group_id from _group where group_id = :groupId)")
    suspend fun existsGroup(groupId: Long): Boolean

    /**
     * Returns how many rows were removed: 0 or 1, because group_id is the primary key.
     */
    @Query("DELETE FROM _group WHERE group_id = :groupId")
    suspend fun deleteGroup(groupId: Long): Int

    @Query("select * from _group where group_id = :groupId")
    suspend fun findbyGroupId(groupId: Long): Group?

    @Query("select * from _group where group_id = :groupId")
    fun getGroupFlowbyGroupId(groupId: Long): Flow<Group?>

    @Query("select * from _group where group_id in (:groupIds)")
    suspend fun findAllByGroupIdIn(groupIds: List<Long>): List<Group>

    @Query("select * from _group where group_id in (select group_id from group_user where user_id = :userId)")
    suspend fun findAllGroupByUserId(userId: Long): List<Group>

    @Query("select * from _group where group_id in (select group_id from group_user where user_id = :userId)")
    fun findAllGroupFlowByUserId(userId: Long): Flow<List<Group>>

    @Query("select * from im_user where id in (select user_id from group_user where group_id = :groupId)")
    fun findAllUserFlowByGroupId(groupId: Long): Flow<List<User>>

}
