/*
 * Exposes the OAuth state held in OauthConfig through the network SDK's ITokenProvider interface,
 * including the white-list check on each URL path. Token refresh goes through
 * UserPlugin.oauthService, so UserPlugin.init must have run before the first refresh.
 */
package com.lorvovio.lib.user.api

import com.lorvovio.lib.user.oauth.AuthorizationResult
import com.lorvovio.lib.user.oauth.OauthConfig
import com.lorvovio.network.sdk.interceptor.ITokenProvider
import java.net.URL

internal object LorvovioTokenProvider : ITokenProvider {
    override fun domain(): String {
        return OauthConfig.oauthProperties.dom
    }

    override fun authProvider(): String {
        return OauthConfig.oauthProperties.authProvider
    }

    override fun interceptor(url: URL): Boolean {
        return OauthConfig.oauthProperties.oauthTokenWhiteList.inWhiteList(url.path)
    }

    override fun getBearerAccessToken(): String? {
        return OauthConfig.getBearerAccessToken()
    }

    override fun tokenExpire(originAuthorization: String?) {
        OauthConfig.tokenExpire(originAuthorization)
    }

    override suspend fun refreshToken(originAuthorization: String?): Boolean {
         // Suspends until the refresh completes. Only an AuthorizationResult.Authorization counts
         // as success; every other result returns false.
         return when (UserPlugin.oauthService.refreshTokenAsync(originAuthorization).await()) {
            is AuthorizationResult.Authorization -> true
            else -> false
        }
    }

    override fun refreshTokenExpire(originAuthorization: String?) {
        OauthConfig.refreshTokenExpire(originAuthorization)
    }
}
