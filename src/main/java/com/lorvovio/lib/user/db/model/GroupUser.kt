/*
 * Room entity that links one user to one group and carries a role and an alias.
 */
package com.lorvovio.lib.user.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(
    tableName = "group_user", indices = [Index(
        value = ["group_id", "user_id"],
        unique = true
    )]
)
class GroupUser : BaseEntity() {

    /**
     * Local generated key; Gson maps it to "local_id". A membership is identified by its unique
     * group_id and user_id pair, not by this key.
     */
    @SerializedName(value = "local_id")
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null

    @ColumnInfo(name = "group_id")
    var groupId: Long = 0L

    @ColumnInfo(name = "user_id")
    var userId: Long = 0L

    /**
     * Defaults to the string "user".
     */
    @ColumnInfo(name = "group_role")
    var groupRole: String = "user"

    @ColumnInfo(name = "user_alias")
    var userAlias: String? = null
}
