package com.lorvovio.lib.user

import com.lorvovio.lib.user.api.UserPlugin
import com.lorvovio.lib.user.oauth.OauthProperties
import org.robolectric.RuntimeEnvironment

/**
 * Starts the library as a caller does. The default base URL is never called.
 */
fun initPlugin(baseUrl: String = "http://localhost:1/") {
    UserPlugin.init(
        RuntimeEnvironment.getApplication(),
        OauthProperties(oauthBaseUrl = baseUrl, clientId = "app", clientSecret = "secret")
    )
}
