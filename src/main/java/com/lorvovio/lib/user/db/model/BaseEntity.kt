/*
 * Holds the columns that Group, GroupUser, User and UserFriend inherit: the owner scope and the
 * timestamps.
 */
package com.lorvovio.lib.user.db.model

import androidx.room.ColumnInfo
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.sql.Timestamp

open class BaseEntity : Serializable {
    @ColumnInfo(name = "owner_id")
    @Transient
    var ownerId: Long = 0

    /**
     * Each default is the time the object was built, not the time it was stored.
     */
    @ColumnInfo(name = "create_time")
    var createTime: Timestamp = Timestamp(System.currentTimeMillis())

    @ColumnInfo(name = "update_time")
    var updateTime: Timestamp = Timestamp(System.currentTimeMillis())

    @ColumnInfo(name = "delete_time")
    @Transient
    var deleteTime: Timestamp? = null

    @SerializedName(value = "syncTime")
    @ColumnInfo(name = "sync_time")
    var syncTime: Timestamp = Timestamp(System.currentTimeMillis())
}
