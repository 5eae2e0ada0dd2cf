/*
 * Declares two form-encoded POSTs to oauth/token: one trades a user name and password for a token,
 * the other trades a refresh token. Both send the client credentials in the Authorization header
 * and return a Deferred that completes when the HTTP call ends.
 */
package com.lorvovio.lib.user.oauth

import com.google.gson.JsonObject
import kotlinx.coroutines.Deferred
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The token endpoint. Answers stay JSON trees, so OauthService can tell a token from a refusal.
 */
interface IOauthService {
    /**
     * grant_type defaults to password, and the server reads it together with username and
     * password.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun oauthTokenAsync(
        @Header("Authorization") basicAuthenticator: String,
        @Field("username") userName: String,
        @Field("password") password: String,
        @Field("scope") scope: String,
        @Field("grant_type") grantType: String = "password"
    ): Deferred<JsonObject>

    @FormUrlEncoded
    @POST("oauth/token")
    fun refreshTokenAsync(
        @Header("Authorization") basicAuthenticator: String,
        @Field("refresh_token") refreshToken: String,
        @Field("grant_type") grantType: String = "refresh_token"
    ): Deferred<JsonObject>
}
