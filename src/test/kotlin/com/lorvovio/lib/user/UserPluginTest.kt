/*
 * Checks that init opens the local user cache with no server involved. A user is inserted and
 * found by id and through its flow. Then its avatar is set, and the flow must emit the changed row
 * with the other fields kept.
 */
package com.lorvovio.lib.user

import com.lorvovio.lib.user.api.UserPlugin
import com.lorvovio.lib.user.db.model.User
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPluginTest {
    @Test
    fun initOpensTheUserCache() = runBlocking {
        initPlugin()
        val users = UserPlugin.userService.localUserService
        users.insertOrUpdateAsync(User().apply { id = 7; userName = "alice"; email = "alice@example.org" })

        assertEquals("alice@example.org", users.findUserByUserId(7)!!.email)
        assertEquals("alice", users.getUserFlow(7).first()!!.userName)

        users.updateAvatar(7, "http://files/7.png")
        // Waits for the avatar change, which can reach the flow after updateAvatar returns.
        val updated = withTimeout(5_000) { users.getUserFlow(7).first { it?.avatarUrl != null } }
        assertEquals("http://files/7.png", updated!!.avatarUrl)
        assertEquals("alice", updated.userName)
    }
}
