// Stand-in for the maker's network library, which can't be had here: only what this project calls.
package com.lorvovio.network.sdk.interceptor

import java.net.URL

/**
 * What the network layer needs of the caller's sign-in state.
 */
interface ITokenProvider {
    fun domain(): String

    fun authProvider(): String

    /**
     * True when a request to this URL carries the bearer token.
     */
    fun interceptor(url: URL): Boolean

    fun getBearerAccessToken(): String?

    fun tokenExpire(originAuthorization: String?)

    suspend fun refreshToken(originAuthorization: String?): Boolean

    fun refreshTokenExpire(originAuthorization: String?)
}
