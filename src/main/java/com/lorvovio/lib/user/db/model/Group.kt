/*
 * Room entity for the _group table, with one row for each group, keyed by group_id.
 */
package com.lorvovio.lib.user.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(tableName = "_group")
class Group : BaseEntity() {

    @SerializedName(value = "id")
    @PrimaryKey
    @ColumnInfo(name = "group_id")
    var groupId: Long = 0

    /**
     * 群类型
     */
    @ColumnInfo(name = "group_type")
    var groupType: Int = GroupType.NORMAL_TYPE

    /**
     * 群名
     */
    @ColumnInfo(name = "group_name")
    var groupName: String = ""

    /**
     * 群容量
     */
    @ColumnInfo(name = "group_size")
    var groupSize: Int = 0

    /**
     * 群头像
     */
    @ColumnInfo(name = "avatar_url")
    var avatarUrl: String? = null
}
