/*
 * Runs the library once against an in-memory BackendServer. It registers three users, starts
 * UserPlugin on the server's URL and signs alice in, then goes through groups, friends and search,
 * printing each answer. init must come before any service is used. The token must be available
 * before the first /api/ call.
 */
package com.lorvovio.lib.user.example

import com.lorvovio.lib.comm.IResult
import com.lorvovio.lib.user.api.UserPlugin
import com.lorvovio.lib.user.oauth.OauthConfig
import com.lorvovio.lib.user.oauth.OauthProperties
import com.lorvovio.lib.user.service.bean.CreateGroupRequest
import com.lorvovio.network.sdk.interceptor.IOauthTokenWhiteList
import com.lorvovio.server.BackendServer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library's example. Robolectric is the Android host here; the backend is the stand-in from
 * stubs/. Run it with `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        // Port 0 gives a free port, so the example reads the real address back from server.baseUrl
        // when it calls init.
        val server = BackendServer("example-app", "example-secret").start()
        // alice is registered first, so the server gives her id 1; her id is not kept because
        // myInfo reads it back after sign-in.
        server.register("alice", "alice-password", "alice@example.org")
        // The ids of bob and carol are kept to name them as group members and as a friend.
        val bob = server.register("bob", "bob-password", "bob@example.org")
        val carol = server.register("carol", "carol-password", "carol@example.org")

        UserPlugin.init(
            RuntimeEnvironment.getApplication(),
            OauthProperties(
                oauthBaseUrl = server.baseUrl,
                clientId = "example-app",
                clientSecret = "example-secret",
                oauthTokenWhiteList = object : IOauthTokenWhiteList {
                    // Only paths under /api/ carry the bearer token; the sign-in call at
                    // oauth/token sends its own Authorization header instead.
                    override fun inWhiteList(path: String) = path.startsWith("/api/")
                }
            )
        )

        println("sign in: ${UserPlugin.oauthService.oauthTokenAsync("alice", "alice-password").await()}")
        // Waits for OauthConfig to report a usable token before the first /api/ call that needs
        // one.
        OauthConfig.awaitOauthTokenAvail()
        val me = UserPlugin.userService.myInfo().await().result
        println("me: ${me.id} ${me.userName}")

        val created = UserPlugin.groupService.createGroupAsync(CreateGroupRequest("hiking", listOf(bob, carol))).await()
        // The cast throws ClassCastException when the call failed, so a refused request ends the
        // run here.
        val group = (created as IResult.Success).value
        println("created group: ${group.groupId} ${group.groupName}")
        val myGroups = UserPlugin.groupService.getUserGroups(me.id).await()
        println("my groups: ${(myGroups as IResult.Success).value.map { it.groupName }}")
        val members = UserPlugin.groupService.syncGroupMember(group.groupId).await()
        println("members: ${(members as IResult.Success).value.map { it.userName }}")

        println("add friend: ${UserPlugin.userFriendService.remoteService.addUserFriend(me.id, bob).await().result}")
        val friends = UserPlugin.userFriendService.getUserFriendAsync(me.id, me.id).await()
        println("friends: ${(friends as IResult.Success).value.friendInfos.map { it.userName }}")

        // The server matches the text inside user names and emails, so "car" finds only carol.
        val found = UserPlugin.userService.searchUser("car").await().result
        println("search \"car\": ${found.map { "${it.id} ${it.userName} ${it.email}" }}")
        server.stop()
    }
}
