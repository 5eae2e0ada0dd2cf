/*
 * Wires the user library together at startup. A single init call opens the Room database,
 * configures OauthConfig and builds one Retrofit client. It then hands that client, along with the
 * DAOs, to the OAuth, user, group and friend services exposed as properties. Each property is
 * lateinit with a private setter, so init must run before any of them is read.
 */
package com.lorvovio.lib.user.api

import android.app.Application
import androidx.room.Room
import com.lorvovio.lib.user.db.UserDatabase
import com.lorvovio.lib.user.oauth.OauthConfig
import com.lorvovio.lib.user.oauth.OauthProperties
import com.lorvovio.lib.user.oauth.OauthService
import com.lorvovio.lib.user.service.GroupService
import com.lorvovio.lib.user.service.UserFriendService
import com.lorvovio.lib.user.service.UserService
import com.lorvovio.network.sdk.RetrofitFactory
import com.lorvovio.network.sdk.interceptor.HeadInterceptor
import retrofit2.Retrofit
import timber.log.Timber

object UserPlugin {
    /**
     * Reading any of these before init throws UninitializedPropertyAccessException. Calling init
     * again replaces every instance with a new one.
     */
    lateinit var oauthService: OauthService private set
    lateinit var userService: UserService private set
    lateinit var groupService: GroupService private set
    lateinit var userFriendService: UserFriendService private set
    lateinit var retrofit: Retrofit private set

    fun init(application: Application, oauthProperties: OauthProperties, debug: Boolean = false) {
        Timber.e("init user plugin start")
        // Every init call builds a new database instance on the user-db file.
        val db = Room
            .databaseBuilder(
                application,
                UserDatabase::class.java, "user-db"
            )
            .build()
        // Must run before the first request, because LorvovioTokenProvider reads OauthConfig on
        // every call.
        OauthConfig.init(application, oauthProperties)
        // Built after OauthConfig.init because the LorvovioTokenProvider passed in reads
        // OauthConfig. All four services below share this one client.
        retrofit = initRetrofit(application, oauthProperties, debug)
        oauthService = OauthService(retrofit)
        userService = UserService(retrofit, db.userDao())
        // GroupService receives the whole database, while the other services receive only the
        // specific DAOs they use.
        groupService = GroupService(retrofit, db)
        userFriendService = UserFriendService(retrofit, db.userFriendDao(), db.userDao())
        Timber.e("init user plugin finish")
    }

    /**
     * Creates one Retrofit client against oauthBaseUrl. It combines the fixed identity headers
     * with LorvovioTokenProvider, which supplies bearer tokens and handles refresh.
     */
    private fun initRetrofit(application: Application, oauthProperties: OauthProperties, debug: Boolean = false): Retrofit {
        val baseUrl = oauthProperties.oauthBaseUrl
        val dom = oauthProperties.dom
        val clientId = oauthProperties.clientId
        val authProvider = oauthProperties.authProvider

        // These headers go on every request made through this Retrofit.
        val headParams = HashMap<String, String>().apply {
            put("Dom", dom)
            put("Client-Id", clientId)
            put("Auth-Provider", authProvider)
        }

        val headIntercept = HeadInterceptor(headParams)
        return RetrofitFactory.createRetrofit(
            application,
            baseUrl,
            debug,
            LorvovioTokenProvider,
            headIntercept
        )
    }
}
