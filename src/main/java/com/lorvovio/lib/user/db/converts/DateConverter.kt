/*
 * Lets Room store java.sql.Date fields as epoch-millisecond Long values, mapping null to null in
 * both directions.
 */
package com.lorvovio.lib.user.db.converts

import androidx.room.TypeConverter
import java.sql.Date

class DateConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): java.sql.Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: java.sql.Date?): Long? {
        return date?.time
    }
}
