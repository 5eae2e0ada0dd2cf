/*
 * Lets Room store java.sql.Timestamp as text with milliseconds and a zone offset, using formatStr
 * in both directions. Null maps to null both ways.
 */
package com.lorvovio.lib.user.db.converts

import androidx.room.TypeConverter
import java.sql.Timestamp
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class TimestampConverter {
    val formatStr = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"

    @TypeConverter
    @Throws(ParseException::class)
    fun toTimestamp(time: String?): Timestamp? {
        if (time == null) return null
        // A new SimpleDateFormat is created on each call because the class is not thread-safe.
        // Text that does not match formatStr throws ParseException instead of returning null.
        return SimpleDateFormat(formatStr, Locale.US).parse(time).let {
            Timestamp(it.time)
        }
    }

    @TypeConverter
    fun fromTimestamp(timestamp: Timestamp?): String? {
        if (timestamp == null) return null
        return SimpleDateFormat(formatStr, Locale.US).format(timestamp.time)
    }
}
