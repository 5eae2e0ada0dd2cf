/*
 * Holds the process-wide OAuth token state, restoring it from default shared preferences on init
 * and saving every update back under "token_info". Callers read the bearer token, report expiry
 * with the header a failed request sent, and can suspend until a usable access token appears. All
 * changes go through updateTokenInfo, which publishes to the state flow and then writes JSON. init
 * must run first, because the lateinit fields back persistence and client credentials.
 */
package com.lorvovio.lib.user.oauth

import android.app.Application
import android.preference.PreferenceManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.Credentials
import timber.log.Timber

object OauthConfig {

    lateinit var application: Application
    lateinit var oauthProperties: OauthProperties

    /**
     * Exposed read-only; writers cast it back to MutableStateFlow. Null means no token has been
     * restored or set yet.
     */
    var oauthTokenInfoState: StateFlow<OauthTokenInfo?> = MutableStateFlow(null)

    fun init(application: Application, oauthProperties: OauthProperties) {
        this.application = application
        this.oauthProperties = oauthProperties

        val sp = PreferenceManager.getDefaultSharedPreferences(application)
        val tokenInfoStr = sp.getString("token_info", null)
        if (tokenInfoStr != null) {
            val tokenInfo = Json.decodeFromString(OauthTokenInfo.serializer(), tokenInfoStr)
            tokenInfo.cleanRefreshTokenState()
            // The restored token is emitted asynchronously, so the state may still read null just
            // after init returns.
            GlobalScope.launch {
                (oauthTokenInfoState as MutableStateFlow).emit(tokenInfo)
            }
        }
    }

    /**
     * 用客户端 id 和 secret 生成 Basic 认证头
     */
    fun clientAuthorize(): String {
        return Credentials.basic(
            oauthProperties.clientId,
            oauthProperties.clientSecret
        )
    }

    fun getBearerAccessToken(): String? {
        val tokenInfo = oauthTokenInfoState.value ?: return null

        return tokenInfo.bearerAccessToken
    }

    fun updateTokenInfo(tokenInfo: OauthTokenInfo): Job {
        // Emits before saving, so readers see the new token without waiting on storage; apply()
        // writes in the background.
        return GlobalScope.launch {
            Timber.e("updateTokenInfo")
            (oauthTokenInfoState as MutableStateFlow).emit(tokenInfo)
            val sp = PreferenceManager.getDefaultSharedPreferences(application)
            sp.edit().putString(
                "token_info",
                Json.encodeToString(OauthTokenInfo.serializer(), tokenInfo)
            ).apply()
        }
    }

    fun tokenExpire(originAuthorization: String?) {
        oauthTokenInfoState.value?.let {
            // CAS 处理，避免重复 expire
            if (it.bearerAccessToken == originAuthorization) {
                it.tokenExpire()
                updateTokenInfo(it)
            }
        }
    }

    fun refreshTokenExpire(originAuthorization: String?) {
        oauthTokenInfoState.value?.let {
            // Same guard as tokenExpire: a report for a token that has already been replaced is
            // ignored.
            if (it.bearerAccessToken == originAuthorization) {
                it.refreshTokenExpire()
                updateTokenInfo(it)
            }
        }
    }

    fun subscribeRefreshTokenExpire(): Flow<OauthTokenInfo?> {
        // Null states and states without a usable refresh token are dropped.
        return oauthTokenInfoState.filter { it?.isRefreshTokenAvail() == true }
    }

    suspend fun awaitOauthTokenAvail() {
        if (oauthTokenInfoState.value?.isAccessTokenAvail() == true) {
            return
        }

        // Suspends until a non-null state with a usable access token is emitted.
        oauthTokenInfoState.first { it != null && it.isAccessTokenAvail() }
    }
}
