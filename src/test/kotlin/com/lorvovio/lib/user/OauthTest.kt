/*
 * Tests sign-in and token refresh against BackendServer. A failed sign-in leaves no token, and a
 * good one is saved under token_info in the default SharedPreferences, where a fresh init reads it
 * back. An access token the server drops is refreshed and the call retried. With the refresh token
 * dropped too, the call ends in 401. A failed refresh is reported on every try, and concurrent
 * refreshes share one request. Each test builds its own server with alice registered, and calls
 * initPlugin again whenever it needs a different white list.
 */
package com.lorvovio.lib.user

import android.preference.PreferenceManager
import com.lorvovio.lib.user.api.UserPlugin
import com.lorvovio.lib.user.oauth.AuthorizationResult.Authorization
import com.lorvovio.lib.user.oauth.AuthorizationResult.Unauthorization
import com.lorvovio.lib.user.oauth.OauthConfig
import com.lorvovio.server.BackendServer
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class OauthTest {
    /**
     * The client id and secret must match what initPlugin sends, or the server refuses the token
     * call with invalid_client.
     */
    private val server = BackendServer("app", "secret").start()

    init {
        server.register("alice", "pw-alice")
    }

    @After
    fun stopServer() = server.stop()

    private fun savedToken() =
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("token_info", null)

    /**
     * Returns alice's user name on success, or the HTTP status when the call throws HttpException,
     * so one assertion covers both outcomes.
     */
    private suspend fun myInfoStatus() = try {
        UserPlugin.userService.myInfo().await().result.userName
    } catch (e: HttpException) {
        e.code()
    }

    @Test
    fun signInKeepsTheTokenAcrossARestart() = runBlocking {
        initPlugin(server.baseUrl, ApiPaths)
        val before = OauthConfig.getBearerAccessToken()
        // A wrong password gives Unauthorization, and the bearer token and the saved token_info
        // stay as they were.
        assertTrue(UserPlugin.oauthService.oauthTokenAsync("alice", "wrong").await() is Unauthorization)
        assertEquals(before, OauthConfig.getBearerAccessToken())
        assertNull(savedToken())

        val token = signIn("alice", "pw-alice")
        assertEquals("Bearer ${token.accessToken}", OauthConfig.getBearerAccessToken())
        // The saved text can lag behind the state, so the test polls token_info every 10 ms, for
        // up to 5 seconds, until it holds the new access token.
        withTimeout(5_000) {
            OauthConfig.awaitOauthTokenAvail()
            while (savedToken()?.contains(token.accessToken) != true) delay(10)
        }

        // A restart: the state is gone, and init reads the saved token back.
        (OauthConfig.oauthTokenInfoState as MutableStateFlow).value = null
        initPlugin(server.baseUrl, ApiPaths)
        withTimeout(5_000) { OauthConfig.awaitOauthTokenAvail() }
        assertEquals("Bearer ${token.accessToken}", OauthConfig.getBearerAccessToken())
        assertEquals("alice", myInfoStatus())
        // myInfo was the last request, so these headers show what the plugin adds to api calls:
        // the client id, plus the Dom and Auth-Provider values the test expects.
        assertEquals("app", server.lastHeaders.getFirst("Client-Id"))
        assertEquals("lorvovio-x", server.lastHeaders.getFirst("Dom"))
        assertEquals("lorvovio-x", server.lastHeaders.getFirst("Auth-Provider"))
    }

    @Test
    fun expiredTokenIsRefreshedOnceThenRefused() = runBlocking {
        // The default white list denies every path, so myInfo goes out without a token and the
        // server answers 401.
        initPlugin(server.baseUrl)
        signIn("alice", "pw-alice")
        // Off the white list, the request carries no token.
        assertEquals(401, myInfoStatus())

        // Re-initialising with ApiPaths keeps the signed-in token, so the same call now succeeds
        // without a new sign-in.
        initPlugin(server.baseUrl, ApiPaths)
        val first = OauthConfig.getBearerAccessToken()
        assertEquals("alice", myInfoStatus())

        // With every access token cleared, myInfo first gets 401. The test expects a refresh and a
        // retry that still returns alice, with a new bearer that is also saved.
        server.expireAccessTokens()
        assertEquals("alice", myInfoStatus())
        val refreshed = OauthConfig.oauthTokenInfoState.value!!
        assertNotEquals(first, refreshed.bearerAccessToken)
        assertTrue(savedToken()!!.contains(refreshed.accessToken))

        // With both tokens cleared, the refresh is refused, the 401 reaches the caller, and the
        // stored token reports no usable refresh token.
        server.expireAccessTokens()
        server.expireRefreshTokens()
        assertEquals(401, myInfoStatus())
        assertFalse(OauthConfig.oauthTokenInfoState.value!!.isRefreshTokenAvail())
    }

    @Test
    fun failedRefreshIsReportedAgainNotAwaitedForever() = runBlocking {
        initPlugin(server.baseUrl, ApiPaths)
        val bearer = "Bearer " + signIn("alice", "pw-alice").accessToken
        // With the server stopped, every refresh attempt fails with an IOException.
        server.stop()
        // The second attempt must also fail within 5 seconds rather than wait on the first
        // attempt's outcome.
        repeat(2) {
            val failure = withTimeout(5_000) { runCatching { UserPlugin.oauthService.refreshTokenAsync(bearer).await() } }
            assertTrue(failure.exceptionOrNull() is IOException)
        }
    }

    @Test
    fun concurrentRefreshesShareOneRequest() = runBlocking {
        initPlugin(server.baseUrl, ApiPaths)
        signIn("alice", "pw-alice")
        val pool = Executors.newFixedThreadPool(8)
        // 20 rounds give a race many chances to show.
        repeat(20) {
            // Each round refreshes from the current bearer, which the previous round replaced.
            val bearer = OauthConfig.getBearerAccessToken()
            val start = CyclicBarrier(8)
            // The server answers no request while its lock is held, so every call starts before
            // the refresh can end.
            val refreshes = synchronized(server) {
                // The barrier releases all 8 callers together, and each one returns its Deferred
                // without awaiting it.
                pool.invokeAll(List(8) {
                    Callable { start.await(); UserPlugin.oauthService.refreshTokenAsync(bearer) }
                }).map { it.get() }
            }
            // All 8 results must be the same Deferred, meaning one refresh served every caller.
            assertEquals(1, refreshes.distinct().size)
            // Awaited only after the lock is released, so the server can answer and the shared
            // refresh ends with a token.
            assertTrue(withTimeout(5_000) { refreshes[0].await() } is Authorization)
        }
        pool.shutdown()
    }
}
