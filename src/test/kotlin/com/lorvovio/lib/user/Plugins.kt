package com.lorvovio.lib.user

import com.lorvovio.lib.comm.IResult
import com.lorvovio.lib.user.api.UserPlugin
import com.lorvovio.lib.user.oauth.AuthorizationResult.Authorization
import com.lorvovio.lib.user.oauth.OauthConfig
import com.lorvovio.lib.user.oauth.OauthProperties
import com.lorvovio.network.sdk.interceptor.AllDeniedWhiteList
import com.lorvovio.network.sdk.interceptor.IOauthTokenWhiteList
import com.lorvovio.server.BackendServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.RuntimeEnvironment

/**
 * The caller's white list: the backend's api/ paths carry the token.
 */
object ApiPaths : IOauthTokenWhiteList {
    override fun inWhiteList(path: String) = path.startsWith("/api/")
}

/**
 * Starts the library as a caller does. The default base URL is never called.
 */
fun initPlugin(baseUrl: String = "http://localhost:1/", whiteList: IOauthTokenWhiteList = AllDeniedWhiteList()) {
    // The client id and secret match the BackendServer("app", "secret") the tests start.
    UserPlugin.init(
        RuntimeEnvironment.getApplication(),
        OauthProperties(oauthBaseUrl = baseUrl, clientId = "app", clientSecret = "secret", oauthTokenWhiteList = whiteList)
    )
}

/**
 * Signs in, and returns once OauthConfig holds the new token.
 */
suspend fun signIn(userName: String, password: String): Authorization {
    val token = UserPlugin.oauthService.oauthTokenAsync(userName, password).await() as Authorization
    // oauthTokenAsync can return before OauthConfig holds the token, so wait for this access
    // token; the 5 s limit turns a hang into a failure.
    withTimeout(5_000) { OauthConfig.oauthTokenInfoState.first { it?.accessToken == token.accessToken } }
    return token
}

/**
 * Starts the backend stand-in with alice (1), bob (2), carol (3) and dave (4), starts the library
 * on it, and signs alice in.
 */
fun startSignedIn(): BackendServer = runBlocking {
    val server = BackendServer("app", "secret").start()
    // Registration order gives the ids 1 to 4 that the tests use.
    listOf("alice", "bob", "carol", "dave").forEach { server.register(it, "pw-$it", "$it@example.org") }
    initPlugin(server.baseUrl, ApiPaths)
    signIn("alice", "pw-alice")
    server
}

/**
 * Throws ClassCastException on a Failure, which fails the test at this call.
 */
fun <T> IResult<T>.value() = (this as IResult.Success).value

/**
 * Throws ClassCastException on a Success.
 */
fun IResult<*>.failure() = (this as IResult.Failure).throwable
