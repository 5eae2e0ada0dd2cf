/*
 * Room entity for im_user rows, keyed by id; UserDao searches it on user_name, phone_number and
 * email.
 */
package com.lorvovio.lib.user.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "im_user")
class User : BaseEntity() {
    @PrimaryKey
    var id: Long = 0

    @ColumnInfo(name = "first_name")
    var firstName: String? = null

    @ColumnInfo(name = "middle_name")
    var middleName: String? = null

    @ColumnInfo(name = "last_name")
    var lastName: String? = null

    @ColumnInfo(name = "user_name")
    var userName: String = ""

    @ColumnInfo(name = "avatar_url")
    var avatarUrl: String? = null

    @ColumnInfo(name = "country_code")
    var countryCode: String? = null

    @ColumnInfo(name = "phone_number")
    var phoneNumber: String? = null

    @ColumnInfo(name = "email")
    var email: String? = null

    var position: String? = null

    var sex: Int = 0
}
