package com.lorvovio.lib.user.oauth

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The signed-in token and its state. The flags are saved with it in "token_info"; the running
 * refresh is not.
 */
@Serializable
class OauthTokenInfo(val accessToken: String, val refreshToken: String, val expiresIn: Long) {
    /**
     * The flags only ever go from false to true, so a new token needs a new OauthTokenInfo.
     */
    private var accessTokenExpired = false
    private var refreshTokenExpired = false
    /**
     * Only refreshToken() and cleanRefreshTokenState() change it.
     */
    var isRefreshingToken = false
        private set

    /**
     * The refresh that runs on this token, set by OauthService when it starts one.
     */
    @Transient
    var refreshTokenDeferred: Deferred<AuthorizationResult> = CompletableDeferred()

    /**
     * The Authorization header value: access token abc gives "Bearer abc".
     */
    val bearerAccessToken: String get() = "Bearer $accessToken"

    fun isAccessTokenAvail() = !accessTokenExpired

    fun isRefreshTokenAvail() = !refreshTokenExpired

    fun refreshToken() {
        isRefreshingToken = true
    }

    fun tokenExpire() {
        accessTokenExpired = true
    }

    fun refreshTokenExpire() {
        refreshTokenExpired = true
    }

    fun cleanRefreshTokenState() {
        isRefreshingToken = false
    }
}
