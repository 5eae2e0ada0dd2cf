/*
 * Checks two parts of the local store that need no server. First, the timestamp and date
 * converters must round-trip values, including text written under one locale and read under
 * another, and must refuse a bare date. Second, saveUserGroupAssociate must replace one user's
 * group links with the given list and leave other users' links alone.
 */
package com.lorvovio.lib.user

import com.lorvovio.lib.user.api.UserPlugin
import com.lorvovio.lib.user.db.converts.DateConverter
import com.lorvovio.lib.user.db.converts.TimestampConverter
import com.lorvovio.lib.user.db.model.GroupUser
import java.sql.Date
import java.sql.Timestamp
import java.text.ParseException
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    @Test
    fun convertersRoundTrip() {
        val converter = TimestampConverter()
        // 1_577_905_445_678 ms is 2020-01-01 19:04:05.678 UTC. The milliseconds must survive for
        // the round trip to compare equal.
        val time = Timestamp(1_577_905_445_678L)
        assertEquals(time, converter.toTimestamp(converter.fromTimestamp(time)))
        val locale = Locale.getDefault()
        try {
            // Written on a device set to Arabic (Egypt), read after a switch to English.
            Locale.setDefault(Locale.forLanguageTag("ar-EG"))
            // Formatted under ar-EG; the check below expects ASCII digits, so the stored text must
            // not follow the default locale.
            val stored = converter.fromTimestamp(time)!!
            Locale.setDefault(Locale.US)
            // Depending on the time zone, 19:04 UTC falls on the 1st or the 2nd, so only the
            // prefix is checked.
            assertTrue(stored, stored.startsWith("2020-01-0"))
            // Read back under Locale.US, the text must give the same instant.
            assertEquals(time, converter.toTimestamp(stored))
        } finally {
            Locale.setDefault(locale)
        }
        assertNull(converter.toTimestamp(null))
        assertNull(converter.fromTimestamp(null))
        try {
            // Text without a time part must be refused with ParseException.
            converter.toTimestamp("2020-01-02")
            // Reached only if the short date was parsed.
            throw AssertionError("a short date parsed")
        } catch (expected: ParseException) {
        }

        val dates = DateConverter()
        // 86_400_000 ms is one day after the epoch, and that date must come back unchanged after
        // conversion to a timestamp and back.
        assertEquals(Date(86_400_000L), dates.fromTimestamp(dates.dateToTimestamp(Date(86_400_000L))))
        assertNull(dates.dateToTimestamp(null))
    }

    @Test
    fun userGroupLinksNotListedAreDeleted() = runBlocking {
        // Only the local store is used here, so the default base URL, which is never called, is
        // enough.
        initPlugin()
        val local = UserPlugin.groupService.localGroupService
        fun links(userId: Long, vararg groupIds: Long) = groupIds.map { id ->
            GroupUser().also { it.userId = userId; it.groupId = id }
        }
        // User 1 gets groups 10, 11 and 12, and user 2 gets group 10. Later checks can then show
        // that only user 1's links change.
        local.saveUserGroupAssociate(1, links(1, 10, 11, 12))
        local.saveUserGroupAssociate(2, links(2, 10))

        // Saving 11 and 13 must drop 10 and 12 and add 13. The result is sorted because the DAO's
        // order is not part of the check.
        local.saveUserGroupAssociate(1, links(1, 11, 13))
        assertEquals(listOf(11L, 13L), local.groupUserDao.findAllGroupIdByUserId(1).sorted())

        // An empty list removes all of user 1's links, while user 2 keeps group 10.
        local.saveUserGroupAssociate(1, emptyList())
        assertEquals(emptyList<Long>(), local.groupUserDao.findAllGroupIdByUserId(1))
        assertEquals(listOf(10L), local.groupUserDao.findAllGroupIdByUserId(2))
    }
}
