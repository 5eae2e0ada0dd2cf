/*
 * Calls each UserService method against BackendServer with alice signed in. It covers single and
 * batch user lookups, search and the own profile. It also fetches an avatar upload token and
 * stores the token's file URL on the cached user.
 */
package com.lorvovio.lib.user

import com.lorvovio.lib.user.api.UserPlugin
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserServiceTest {
    private val server = startSignedIn()
    private val users = UserPlugin.userService

    @After
    fun stopServer() = server.stop()

    @Test
    fun usersAreLookedUpAndTheAvatarStored() = runBlocking {
        assertEquals("bob", users.userInfo(2).await().result.userName)
        // usersInfo takes a JSON array of ids as its body, and the answer keeps the order of the
        // ids asked.
        val ids = "[2,3]".toRequestBody("application/json; charset=utf-8".toMediaType())
        assertEquals(listOf("bob", "carol"), users.usersInfo(ids).await().result.map { it.userName })
        assertEquals(listOf("carol"), users.searchUser("car").await().result.map { it.userName })

        // myInfo's answer is cached first so that updateAvatar has a row for id 1.
        users.localUserService.insertOrUpdateAsync(users.myInfo().await().result)
        val upToken = users.getAvatarUpToken("avatar/1.png").await().result
        users.localUserService.updateAvatar(1, upToken.fileUrl)
        // The server gives baseUrl plus "files" and key "avatar/1.png", so fileUrl must join them
        // with a slash.
        assertEquals("${server.baseUrl}files/avatar/1.png", users.localUserService.findUserByUserId(1)!!.avatarUrl)
    }
}
