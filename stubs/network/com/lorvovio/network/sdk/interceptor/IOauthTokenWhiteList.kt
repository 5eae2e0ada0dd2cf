// Stand-in for the maker's network library, which can't be had here: only what this project calls.
package com.lorvovio.network.sdk.interceptor

interface IOauthTokenWhiteList {
    fun inWhiteList(path: String): Boolean
}
