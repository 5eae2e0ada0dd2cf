// Stand-in for the maker's network library, which can't be had here: only what this project calls.
package com.lorvovio.network.sdk.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds each of the given headers to every request.
 */
class HeadInterceptor(private val headers: Map<String, String>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        headers.forEach { (name, value) -> builder.header(name, value) }
        return chain.proceed(builder.build())
    }
}
