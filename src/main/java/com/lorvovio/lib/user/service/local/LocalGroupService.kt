/*
 * Reads and stores groups, their member users and the user-group link rows, using the group,
 * group-user and user DAOs of one UserDatabase. The two list lookups first fetch ids from the link
 * table, then load the matching groups or users by those ids. Save methods insert the groups or
 * users first, then rewrite the links through the two associate methods.
 */
package com.lorvovio.lib.user.service.local

import com.lorvovio.lib.user.db.UserDatabase
import com.lorvovio.lib.user.db.model.Group
import com.lorvovio.lib.user.db.model.GroupUser
import com.lorvovio.lib.user.db.model.User
import kotlinx.coroutines.flow.Flow

class LocalGroupService(val db: UserDatabase) {
    /**
     * The three DAOs are fetched from db once, when the service is built, and reused by every
     * method.
     */
    val groupDao = db.groupDao()
    val groupUserDao = db.groupUserDao()
    val userDao = db.userDao()



    suspend fun findAllGroupByUserId(userId: Long): List<Group> {
        var groupIds = groupUserDao.findAllGroupIdByUserId(userId)
        // A user with no links gets an empty list without a call to findAllByGroupIdIn.
        if (groupIds.isEmpty()) {
            return listOf()
        }
        return groupDao.findAllByGroupIdIn(groupIds)
    }
    suspend fun existsGroup(groupId: Long) : Boolean{
        return groupDao.existsGroup(groupId)
    }
    fun getGroupFlowbyGroupId(groupId: Long): Flow<Group?> {
        return groupDao.getGroupFlowbyGroupId(groupId)
    }
    fun getUserGroupFlow(userId: Long): Flow<List<Group>> {
        return groupDao.findAllGroupFlowByUserId(userId)
    }
    suspend fun getGroupByGroupId(groupId: Long): Group? {
        return groupDao.findbyGroupId(groupId)
    }
    suspend fun findGroupUserByGroupId(groupId: Long): List<User> {
        var userIds = groupUserDao.findAllUserIdByGroupId(groupId)
        return userDao.findAllUserByUserIdIn(userIds)
    }
    suspend fun saveUserGroup(userId: Long, groups: List<Group>) {
        groupDao.insertGroups(groups)
        val groupUser = groups.map {
            GroupUser().also {groupUser ->
                groupUser.groupId = it.groupId
                groupUser.userId = userId
            }
        };
        // The given groups replace the user's memberships: a user linked to groups 1 and 2, saved
        // with groups 2 and 3, loses the link to 1 and gets links to 2 and 3.
        this.saveUserGroupAssociate(userId, groupUser)
    }
    suspend fun saveGroup(group: Group){
         groupDao.insertGroup(group)
    }
    suspend fun saveGroups(groups: List<Group>){
        groupDao.insertGroups(groups)
    }
    suspend fun deleteGroup(groupId: Long) {
        groupDao.deleteGroup(groupId)
    }
    suspend fun saveGroupUsers(groupId: Long, groupUsers: List<User>) {
        // The users are stored first, and then their ids become the group's full member list.
        userDao.batchInsert(groupUsers)
        val userIds = groupUsers.map {
            it.id
        }
        this.saveGroupUserAssociate(groupId, userIds)
    }

    // Drops the user's links to groups not in the list, then stores the given links.
    suspend fun saveUserGroupAssociate(userId: Long, groups: List<GroupUser>) {
        groupUserDao.removeByUserIdAndGroupIdNotIn(userId, groups.map {
            it.groupId
        })
        groupUserDao.insertAll(groups)
    }
    // Drops the group's links to users not in the list, then stores a link for each user.
    suspend fun saveGroupUserAssociate(groupId: Long, userIds: List<Long>){
        groupUserDao.removeByGroupIdAndUserIdNotIn(groupId, userIds)
        val groupUsers = userIds.map {
             GroupUser().also { groupUser ->
                groupUser.groupId = groupId
                groupUser.userId = it
            }
        }
        groupUserDao.insertAll(groupUsers)
    }

    /**
     * This reads members through groupDao as a Flow, not through the link-table ids used by
     * findGroupUserByGroupId.
     */
    fun getGroupUserFlow(groupId: Long): Flow<List<User>> {
        return groupDao.findAllUserFlowByGroupId(groupId);
    }
}
