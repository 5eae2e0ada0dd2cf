/*
 * Declares the Room database for the Group, GroupUser, User and UserFriend entity tables. Room
 * generates the implementations of the abstract DAO accessors below. The two converters let
 * Timestamp and Date fields be stored as column types Room understands.
 */
package com.lorvovio.lib.user.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lorvovio.lib.user.db.converts.DateConverter
import com.lorvovio.lib.user.db.converts.TimestampConverter
import com.lorvovio.lib.user.db.dao.GroupDao
import com.lorvovio.lib.user.db.dao.GroupUserDao
import com.lorvovio.lib.user.db.dao.UserDao
import com.lorvovio.lib.user.db.dao.UserFriendDao
import com.lorvovio.lib.user.db.model.Group
import com.lorvovio.lib.user.db.model.GroupUser
import com.lorvovio.lib.user.db.model.User
import com.lorvovio.lib.user.db.model.UserFriend

/**
 * Any change to an entity's columns requires raising version from 1, which also means providing a
 * migration or losing compatibility with existing user-db files.
 */
@Database(entities = [Group::class, GroupUser::class, User::class, UserFriend::class], version = 1)
@TypeConverters(TimestampConverter::class, DateConverter::class)
abstract class UserDatabase : RoomDatabase() {
    abstract fun groupDao(): GroupDao
    abstract fun groupUserDao(): GroupUserDao
    abstract fun userDao(): UserDao
    abstract fun userFriendDao(): UserFriendDao
}
