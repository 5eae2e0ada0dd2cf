// Stand-in for the maker's network library, which can't be had here: only what this project calls.
package com.lorvovio.network.sdk.exception

/**
 * A backend answer whose code is not success.
 */
class HttpCodeException(val code: Int, message: String?) : Exception(message)
