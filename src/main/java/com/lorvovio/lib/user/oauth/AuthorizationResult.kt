/*
 * The sealed pair lets callers branch over both answers exhaustively, and @SerialName maps the
 * snake_case JSON keys onto the fields.
 */
package com.lorvovio.lib.user.oauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the token endpoint answers: a token, or the reason it refused one.
 */
sealed class AuthorizationResult {
    @Serializable
    data class Authorization(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String,
        @SerialName("expires_in") val expiresIn: Long,
        @SerialName("token_type") val tokenType: String,
        val scope: String
    ) : AuthorizationResult()

    /**
     * Both fields are required, with no defaults.
     */
    @Serializable
    data class Unauthorization(
        val error: String,
        @SerialName("error_description") val errorDescription: String
    ) : AuthorizationResult()
}
