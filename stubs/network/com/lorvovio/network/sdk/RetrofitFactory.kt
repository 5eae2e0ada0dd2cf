// Stand-in for the maker's network library, which can't be had here: only what this project calls.
package com.lorvovio.network.sdk

import android.content.Context
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.lorvovio.network.sdk.interceptor.ITokenProvider
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitFactory {
    fun createRetrofit(
        context: Context,
        baseUrl: String,
        debug: Boolean,
        tokenProvider: ITokenProvider,
        vararg interceptors: Interceptor
    ): Retrofit {
        val client = OkHttpClient.Builder().apply {
            interceptors.forEach { addInterceptor(it) }
            addInterceptor(TokenInterceptor(tokenProvider))
        }.build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
    }

    /**
     * Puts the bearer token on the requests the provider accepts; on HTTP 401 it expires the token
     * that was sent, refreshes it and retries once with the new one.
     */
    private class TokenInterceptor(private val provider: ITokenProvider) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            if (!provider.interceptor(request.url.toUrl())) {
                return chain.proceed(request)
            }
            val sent = provider.getBearerAccessToken()
            val response = chain.proceed(request.withAuthorization(sent))
            if (response.code != 401) {
                return response
            }
            provider.tokenExpire(sent)
            if (runBlocking { provider.refreshToken(sent) }) {
                response.close()
                return chain.proceed(request.withAuthorization(provider.getBearerAccessToken()))
            }
            provider.refreshTokenExpire(sent)
            return response
        }

        private fun Request.withAuthorization(authorization: String?): Request =
            if (authorization == null) this else newBuilder().header("Authorization", authorization).build()
    }
}
