/*
 * Carries a new group's name and the ids of the members to add.
 */
package com.lorvovio.lib.user.service.bean

data class CreateGroupRequest(val groupName:String,val groupMembers:List<Long>)
