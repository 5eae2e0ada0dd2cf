// Stand-in for the maker's network library, which can't be had here: only what this project calls.
package com.lorvovio.network.sdk.interceptor

/**
 * Accepts no path, so no request carries the token.
 */
class AllDeniedWhiteList : IOauthTokenWhiteList {
    override fun inWhiteList(path: String): Boolean = false
}
