/*
 * Holds mutable OAuth client settings: base URL, client credentials, two string identifiers and a
 * token whitelist.
 */
package com.lorvovio.lib.user.oauth

import com.lorvovio.network.sdk.interceptor.AllDeniedWhiteList
import com.lorvovio.network.sdk.interceptor.IOauthTokenWhiteList

/**
 * The base URL, client ID and secret have no defaults, so callers must pass them; each instance
 * creates its own AllDeniedWhiteList unless one is given.
 */
data class OauthProperties(
        var dom:String = "lorvovio-x",
        var authProvider:String = "lorvovio-x",
        var oauthBaseUrl:String,
        var clientId:String,
        var clientSecret:String,
        var oauthTokenWhiteList: IOauthTokenWhiteList = AllDeniedWhiteList()
)
