/*
 * Holds a list of User records and a list of UserFriend rows. Both are mutable, start empty and
 * are assigned separately, with nothing linking one list to the other.
 */
package com.lorvovio.lib.user.service.bean

import com.lorvovio.lib.user.db.model.User
import com.lorvovio.lib.user.db.model.UserFriend

class UserFriendInfo{
    var friendInfos: List<User> = emptyList()
    var userFriends: List<UserFriend> = emptyList()
}
