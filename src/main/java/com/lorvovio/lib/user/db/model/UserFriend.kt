/*
 * Room entity for one friend link: under owner_id, user userId has friend friendId, along with a
 * state code and a remark.
 */
package com.lorvovio.lib.user.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(
    tableName = "user_friend", indices = [Index(
        value = ["owner_id", "user_id", "friend_id"],
        unique = true
    )]
)
class UserFriend : BaseEntity() {

    @SerializedName(value = "local_id")
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null

    @ColumnInfo(name = "user_id")
    var userId: Long = 0L

    @ColumnInfo(name = "friend_id")
    var friendId: Long = 0L

    var state: Int = 0

    var remark: String? = null
}
