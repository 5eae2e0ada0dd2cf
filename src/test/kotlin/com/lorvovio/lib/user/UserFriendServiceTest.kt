/*
 * Tests friends end to end with alice (1) signed in. It adds bob and carol on the server, then
 * reads the list through the service, which also fills the local friend and user tables. It
 * watches the list as a flow and finally removes bob, checking both the flow and the server's own
 * list.
 */
package com.lorvovio.lib.user

import com.lorvovio.lib.user.api.UserPlugin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserFriendServiceTest {
    private val server = startSignedIn()
    private val friends = UserPlugin.userFriendService

    @After
    fun stopServer() = server.stop()

    @Test
    fun friendsAreAddedListedAndRemoved() = runBlocking {
        assertEquals(true, friends.remoteService.addUserFriend(1, 2).await().result)
        assertEquals(true, friends.remoteService.addUserFriend(1, 3).await().result)
        assertEquals(setOf("bob", "carol"), friends.getUserFriendAsync(1, 1).await().value().friendInfos.map { it.userName }.toSet())
        // After getUserFriendAsync, the local friend table holds both friend ids for owner 1.
        assertEquals(setOf(2L, 3L), friends.localService.getUserFriend(1, 1).map { it.friendId }.toSet())
        // Each cached friend row carries ownerId 1, the user whose friends were read.
        assertEquals(listOf(1L, 1L), friends.userDao.findAllUserByUserIdIn(listOf(2, 3)).map { it.ownerId })

        // Waits until the flow has both friends, since it can emit before both rows are stored.
        val listed = withTimeout(5_000) { friends.getUserFriendFlow(1, 1).first { it.size == 2 } }
        assertEquals(setOf("bob", "carol"), listed.map { it.userName }.toSet())

        assertEquals(true, friends.removeUserFriendAsync(1, 1, 2).await().value())
        assertEquals(listOf("carol"), withTimeout(5_000) { friends.getUserFriendFlow(1, 1).first { it.size == 1 } }.map { it.userName })
        // myFriends asks the server directly, confirming that the removal reached it.
        assertEquals(listOf("carol"), UserPlugin.userService.myFriends().await().result.map { it.userName })
    }
}
