/*
 * Runs the group service end to end against BackendServer with alice signed in. It covers creating
 * groups, reading one directly and by flow, listing and changing members, listing alice's groups
 * and deleting. It then checks that bad input and unknown ids come back as failures. Each test
 * instance gets a fresh server and sign-in, and stopServer shuts the server down after each test.
 */
package com.lorvovio.lib.user

import android.content.res.Resources
import com.lorvovio.lib.user.api.UserPlugin
import com.lorvovio.lib.user.service.bean.CreateGroupRequest
import com.lorvovio.network.sdk.exception.HttpCodeException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupServiceTest {
    /**
     * startSignedIn registers alice, bob, carol and dave as ids 1 to 4, so the literal ids below
     * name them. Groups take ids from the same counter, so the first group created here is 5.
     */
    private val server = startSignedIn()
    private val groups = UserPlugin.groupService

    @After
    fun stopServer() = server.stop()

    private suspend fun memberNames(groupId: Long) =
        groups.syncGroupMember(groupId).await().value().map { it.userName }.toSet()

    @Test
    fun groupIsCreatedReadChangedAndDeleted() = runBlocking {
        // The server adds the creator as a member, so team holds alice, bob and carol.
        val team = groups.createGroupAsync(CreateGroupRequest("team", listOf(2, 3))).await().value()
        groups.createGroupAsync(CreateGroupRequest("family", listOf(4))).await().value()
        assertEquals("team", groups.getGroupAsync(team.groupId).await().value().groupName)
        // Waits for the first non-null group from the flow; the timeout keeps a missing emission
        // from hanging the test.
        assertEquals("team", withTimeout(5_000) { groups.getGroupFlow(team.groupId).first { it != null } }!!.groupName)

        assertEquals(setOf("alice", "bob", "carol"), memberNames(team.groupId))
        val flowed = withTimeout(5_000) { groups.groupMemeberFlow(team.groupId).first { it.size == 3 } }
        assertEquals(setOf("alice", "bob", "carol"), flowed.map { it.userName }.toSet())

        // Adds dave (4) and removes bob (2), so the next check expects alice, carol and dave.
        assertEquals(true, groups.addGroupMembers(team.groupId, listOf(4)).await().value())
        assertEquals(true, groups.removeGroupMember(team.groupId, listOf(2)).await().value())
        assertEquals(setOf("alice", "carol", "dave"), memberNames(team.groupId))

        // alice (1) is in both groups because she created them.
        assertEquals(setOf("team", "family"), groups.getUserGroups(1).await().value().map { it.groupName }.toSet())
        assertEquals(2, withTimeout(5_000) { groups.getUserGroupFlow(1).first { it.size == 2 } }.size)

        assertEquals(true, groups.deleteGroupAsync(team.groupId).await().value())
        // Deleting also drops the local copy of the group.
        assertNull(groups.localGroupService.getGroupByGroupId(team.groupId))
        // code is the code inside the answer, not the HTTP status: the server replies HTTP 200
        // with code 404 in the body.
        assertEquals(404, groups.remoteGroupService.getGroup(team.groupId).code)
        assertEquals(setOf("family"), groups.getUserGroups(1).await().value().map { it.groupName }.toSet())
    }

    @Test
    fun refusedGroupCallsAreFailures() = runBlocking {
        // A blank name makes the server answer code 400, which comes back as an HttpCodeException
        // inside a Failure rather than being thrown.
        val refused = groups.createGroupAsync(CreateGroupRequest("", listOf(2))).await().failure()
        assertEquals(400, (refused as HttpCodeException).code)
        // Reading an unknown group fails with Resources.NotFoundException, unlike the writes
        // below, which carry HttpCodeException with code 404.
        assertTrue(groups.getGroupAsync(999).await().failure() is Resources.NotFoundException)
        assertEquals(404, (groups.addGroupMembers(999, listOf(2)).await().failure() as HttpCodeException).code)
        assertEquals(404, (groups.deleteGroupAsync(999).await().failure() as HttpCodeException).code)
    }
}
