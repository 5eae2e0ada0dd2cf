/*
 * Coordinates OAuth password logins and refresh-token renewals so that concurrent callers share
 * one in-flight request instead of starting duplicates. One AtomicInteger state (idle, logging in,
 * refreshing) and the shared oauthTokenDeferred decide whether a call starts new work or returns
 * the pending deferred. Both public entry points are synchronized and launch GlobalScope
 * coroutines. These coroutines call the Retrofit interface, convert the reply into an
 * AuthorizationResult, store a successful token through OauthConfig.updateTokenInfo, and put state
 * back to idle. A login supersedes a refresh by cancelling its job, while a refresh never
 * interrupts a login.
 */
package com.lorvovio.lib.user.oauth

import com.lorvovio.lib.user.oauth.AuthorizationResult.Authorization
import com.lorvovio.lib.user.oauth.AuthorizationResult.Unauthorization
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.serialization.json.Json
import retrofit2.Retrofit

class OauthService(val retrofit: Retrofit) {
    /**
     * Leaves idle only inside the synchronized methods and returns to idle only from the
     * coroutines they launch.
     */
    private var state : AtomicInteger= AtomicInteger(TOKEN_IDLE)
    /**
     * Parent job of the current refresh coroutine, kept so that oauthTokenAsync can cancel it.
     */
    private var refreshTokenJob: Job? = null
    /**
     * Must be non-null whenever state is OAUTH_TOKENING or REFRESH_TOKENING, because both busy
     * branches hand it out with !!.
     */
    private var oauthTokenDeferred: Deferred<AuthorizationResult>? = null

    /**
     * 刷新token - 异步线程
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    @Synchronized
    fun refreshTokenAsync( originAuthorization: String?): Deferred<AuthorizationResult> {
        // A null authorization returns an already-completed Unauthorization without reading or
        // changing state.
        return if (originAuthorization == null)
            CompletableDeferred(AuthorizationResult.Unauthorization("unauthorization", "already unauthorization"))
        else if (originAuthorization == OauthConfig.getBearerAccessToken()){
            _refreshTokenAsync()
        }
        else{
            when (state.get()) {
                OAUTH_TOKENING, REFRESH_TOKENING -> {
                    if(oauthTokenDeferred!=null) oauthTokenDeferred!!
                    else CompletableDeferred(AuthorizationResult.Unauthorization("unauthorization", "already unauthorization"))
                }
                else ->CompletableDeferred(AuthorizationResult.Unauthorization("unauthorization", "already unauthorization"))
            }
        }
    }

    /**
     * Called only from the synchronized refreshTokenAsync, so checking state and launching the
     * refresh cannot interleave with oauthTokenAsync.
     */
    private fun _refreshTokenAsync(): Deferred<AuthorizationResult> {
        val tokenInfo = OauthConfig.oauthTokenInfoState.value
        return when (state.get()) {
            OAUTH_TOKENING, REFRESH_TOKENING->
                oauthTokenDeferred!!
            TOKEN_IDLE -> {
                if (tokenInfo == null || !tokenInfo.isRefreshTokenAvail())
                    CompletableDeferred(Unauthorization("unauthorization", "already unauthorization"))
                else {
                    // A refresh already recorded on this token object is reused through its stored
                    // deferred rather than repeated.
                    if (tokenInfo.isRefreshingToken) {
                        tokenInfo.refreshTokenDeferred
                    } else {
                        tokenInfo.refreshToken()

                        // Each refresh gets its own Job, so cancelling it in oauthTokenAsync stops
                        // only this coroutine.
                        val job = Job()
                        refreshTokenJob = job
                        state.set(REFRESH_TOKENING)
                        oauthTokenDeferred = GlobalScope.async(job + Dispatchers.IO) {
                            try {
                                val result = refreshTokenRemoteAsync(
                                    OauthConfig.clientAuthorize(),
                                    tokenInfo.refreshToken
                                ).await()
                                if (result is Authorization) {
                                    // The update job is joined before state returns to idle.
                                    OauthConfig.updateTokenInfo(OauthTokenInfo(result.accessToken, result.refreshToken, result.expiresIn)).join()
                                }
                                // compareAndSet rather than set: if a login has already switched
                                // state to OAUTH_TOKENING, this refresh leaves that state
                                // untouched.
                                state.compareAndSet(REFRESH_TOKENING, TOKEN_IDLE)
                                result
                            } catch (e: Throwable) {
                                // Failure also restores idle under the same condition, then
                                // rethrows so every awaiter of the deferred sees the exception.
                                state.compareAndSet(REFRESH_TOKENING, TOKEN_IDLE)
                                throw e
                            }
                        }
                        // Recording the deferred on tokenInfo lets the isRefreshingToken branch
                        // above return it later.
                        tokenInfo.refreshTokenDeferred = oauthTokenDeferred!!
                        oauthTokenDeferred!!
                    }
                }
            }
            else -> throw IllegalArgumentException("Unknow state:${state.get()}")
        }
    }

    /**
     * 重新登录获取指定用户的OauthToken - 异步线程
     */
    @Synchronized
    fun oauthTokenAsync(userName: String, password: String, scope: String = "all"):Deferred<AuthorizationResult> {
        // Example: if state is REFRESH_TOKENING, the refresh job is cancelled, state becomes
        // OAUTH_TOKENING and a login is launched. A second call during that login returns the same
        // deferred, whatever credentials it passes.
        return when (state.get()) {
            TOKEN_IDLE, REFRESH_TOKENING -> {
                refreshTokenJob?.cancel()
                state.set(OAUTH_TOKENING)
                oauthTokenDeferred = GlobalScope.async {
                    try {
                        val authorizationResult = oauthTokenRemoteAsync(
                            OauthConfig.clientAuthorize(),
                            userName,
                            password,
                            scope
                        ).await()
                        when(authorizationResult){
                            is Authorization -> {
                                val oauthTokenInfo = OauthTokenInfo(
                                    authorizationResult.accessToken,
                                    authorizationResult.refreshToken,
                                    authorizationResult.expiresIn)
                                // Unlike the refresh path, the returned update job is not joined
                                // before state goes back to idle.
                                OauthConfig.updateTokenInfo(oauthTokenInfo)
                            }
                            is Unauthorization -> {
                                //todo 提问用户是否再次登录
                            }
                        }
                        // A plain set is used because, while state is OAUTH_TOKENING, no other
                        // code path changes it.
                        state.set(TOKEN_IDLE)
                        authorizationResult
                    } catch (e: Throwable) {
                        state.set(TOKEN_IDLE)
                        throw e
                    }
                }
                oauthTokenDeferred!!
            }
            OAUTH_TOKENING -> oauthTokenDeferred!!
            else -> throw IllegalArgumentException("unknow state:${state.get()}", )
        }
    }

    /**
     * 获取指定用户的OauthToken
     */
    internal fun oauthTokenRemoteAsync( basicAuthenticator: String,
        userName: String, password: String, scope:String="all"):Deferred<AuthorizationResult> {
        // A new Retrofit proxy is created per call. The response is turned back into JSON with
        // Gson so that kotlinx serialization can decode it into an AuthorizationResult subtype.
        return GlobalScope.async {
            val iOauthService = retrofit.create(IOauthService::class.java)
            val result = iOauthService.oauthTokenAsync(basicAuthenticator, userName, password,scope).await()
            val resultStr = Gson().toJson(result)
            jsonToAuthorizationResult(resultStr)
        }
    }

    /**
     * 刷新Token
     */
    internal fun refreshTokenRemoteAsync(basicAuthenticator: String, refreshToken: String): Deferred<AuthorizationResult> {
        return GlobalScope.async {
            val iOauthService = retrofit.create(IOauthService::class.java)
            val result = iOauthService.refreshTokenAsync(basicAuthenticator, refreshToken).await()
            val resultStr = Gson().toJson(result)
            jsonToAuthorizationResult(resultStr)
        }
    }

    /**
     * Decoding as Unauthorization comes first. Any exception falls back to Authorization, and if
     * that also fails, its exception reaches whoever awaits the deferred.
     */
    private fun jsonToAuthorizationResult(result: String): AuthorizationResult {
        return try {
            Json.decodeFromString(Unauthorization.serializer(), result)
        } catch (e: Exception) {
            Json.decodeFromString(Authorization.serializer(), result)
        }
    }
}

/**
 * Values stored in OauthService.state.
 */
//token状态
const val TOKEN_IDLE = 0        //闲置状态
const val OAUTH_TOKENING = 1    //获取中状态
/**
 * A state value outside these three makes both _refreshTokenAsync and oauthTokenAsync throw
 * IllegalArgumentException.
 */
const val REFRESH_TOKENING = 2  //刷新中状态
