// Stand-in for the chat backend, which can't be had here: a small in-memory HTTP server on
// 127.0.0.1 for the tests and the example. Its sign-in is a plain stand-in; the api/ paths answer
// from its own state.
package com.lorvovio.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

class BackendServer(private val clientId: String, private val clientSecret: String) {
    private class Account(val id: Long, val userName: String, val password: String, val email: String?)

    private class GroupRecord(val id: Long, val name: String, val ownerId: Long, val members: MutableSet<Long>)

    /** One request as a handler sees it: the path's groups, the query or form fields, the body. */
    private class Call(val path: List<String>, val fields: Map<String, String>, val body: String, val userId: Long) {
        fun id(index: Int) = path[index].toLong()

        fun userIds() = fields["userIds"].orEmpty().split(',').filter { it.isNotBlank() }.map { it.trim().toLong() }
    }

    private class Route(val method: String, val pattern: Regex, val handle: (Call) -> Any)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val accounts = LinkedHashMap<Long, Account>()
    private val accessTokens = HashMap<String, Long>()
    private val refreshTokens = HashMap<String, Long>()
    private val groups = LinkedHashMap<Long, GroupRecord>()
    /** Each friendship is one pair of user ids; it holds both ways. */
    private val friends = HashSet<Set<Long>>()
    /** Upload tokens, each bound to the key it was given for. */
    private val upTokens = HashMap<String, String>()
    private var nextId = 1L

    /** The headers of the last request it took. */
    @Volatile
    var lastHeaders = Headers()
        private set

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    private val routes = listOf(
        Route("GET", Regex("api/v1/user/me")) { user(account(it.userId)) },
        Route("GET", Regex("api/v1/user/(\\d+)/info")) { user(account(it.id(0))) },
        Route("POST", Regex("api/v1/users/info")) { call ->
            gson.fromJson(call.body, Array<Long>::class.java).map { user(account(it)) }
        },
        Route("GET", Regex("api/v1/my/friends")) { call -> friendsOf(call.userId).map { user(account(it)) } },
        Route("GET", Regex("api/v1/search/user/like/(.+)")) { call ->
            accounts.values.filter { call.path[0] in it.userName || call.path[0] in it.email.orEmpty() }.map { user(it) }
        },
        Route("GET", Regex("api/v1/user/(\\d+)/friend/all")) { call ->
            val userId = account(call.id(0)).id
            val friendIds = friendsOf(userId)
            mapOf(
                "friendInfos" to friendIds.map { user(account(it)) },
                "userFriends" to friendIds.map { mapOf("userId" to userId, "friendId" to it) }
            )
        },
        Route("POST", Regex("api/v1/user/(\\d+)/friend/add/(\\d+)")) { call ->
            val (userId, friendId) = listOf(account(call.id(0)).id, account(call.id(1)).id)
            friends.add(setOf(userId, friendId))
            true
        },
        Route("POST", Regex("api/v1/user/(\\d+)/friend/remove/(\\d+)")) { call ->
            friends.remove(setOf(call.id(0), call.id(1)))
            true
        },
        Route("POST", Regex("api/v1/group/create")) { call ->
            val request = gson.fromJson(call.body, JsonObject::class.java)
            val name = request["groupName"]?.asString.orEmpty()
            if (name.isBlank()) throw Refusal(400, "group name is empty")
            val members = request["groupMembers"]?.asJsonArray?.map { account(it.asLong).id }.orEmpty()
            val group = GroupRecord(nextId++, name, call.userId, linkedSetOf(call.userId).apply { addAll(members) })
            groups[group.id] = group
            group(group)
        },
        Route("POST", Regex("api/v1/group/(\\d+)/delete")) { call ->
            if (group(call.id(0)).ownerId != call.userId) throw Refusal(403, "only the owner deletes a group")
            groups.remove(call.id(0))
            true
        },
        Route("GET", Regex("api/v1/group/(\\d+)/member/all")) { call -> group(call.id(0)).members.map { user(account(it)) } },
        Route("GET", Regex("api/v1/my/group")) { call -> groupsOf(call.userId) },
        Route("GET", Regex("api/v1/group/(\\d+)/info")) { call -> group(group(call.id(0))) },
        Route("GET", Regex("api/v1/user/(\\d+)/group/all")) { call -> groupsOf(account(call.id(0)).id) },
        Route("POST", Regex("api/v1/group/(\\d+)/member/add")) { call ->
            group(call.id(0)).members.addAll(call.userIds().map { account(it).id })
            true
        },
        Route("POST", Regex("api/v1/group/(\\d+)/member/remove")) { call ->
            group(call.id(0)).members.removeAll(call.userIds().toSet())
            true
        },
        Route("GET", Regex("api/v1/file/upload/avatar/token")) { call ->
            val key = call.fields["key"].orEmpty()
            if (key.isBlank()) throw Refusal(400, "key is empty")
            val upToken = UUID.randomUUID().toString()
            upTokens[upToken] = key
            mapOf("upToken" to upToken, "baseUrl" to baseUrl + "files", "key" to key)
        },
    )

    init {
        server.createContext("/") { exchange -> synchronized(this) { serve(exchange) } }
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** Registers a user who can sign in with this password, and gives its id. */
    @Synchronized
    fun register(userName: String, password: String, email: String? = null): Long =
        (nextId++).also { accounts[it] = Account(it, userName, password, email) }

    /** Every access token issued so far stops working. */
    @Synchronized
    fun expireAccessTokens() = accessTokens.clear()

    /** Every refresh token issued so far stops working too. */
    @Synchronized
    fun expireRefreshTokens() = refreshTokens.clear()

    private fun serve(exchange: HttpExchange) {
        lastHeaders = exchange.requestHeaders
        val path = exchange.requestURI.path.removePrefix("/")
        val body = exchange.requestBody.readBytes().decodeToString()
        val form = exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")
        val fields = formFields(exchange.requestURI.rawQuery) + formFields(if (form) body else null)
        if (path == "oauth/token" && exchange.requestMethod == "POST") {
            return reply(exchange, 200, token(exchange.requestHeaders.getFirst("Authorization"), fields))
        }
        val userId = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { accessTokens[it] }
            ?: return reply(exchange, 401, null)
        for (route in routes) {
            val match = route.pattern.matchEntire(path) ?: continue
            if (route.method != exchange.requestMethod) continue
            val answer = try {
                mapOf("code" to 200, "message" to "ok", "result" to route.handle(Call(match.groupValues.drop(1), fields, body, userId)))
            } catch (e: Refusal) {
                mapOf("code" to e.code, "message" to e.message)
            }
            return reply(exchange, 200, answer)
        }
        reply(exchange, 404, null)
    }

    private fun token(authorization: String?, form: Map<String, String>): Map<String, Any> {
        val client = authorization?.removePrefix("Basic ")?.let { String(Base64.getDecoder().decode(it)) }
        if (client != "$clientId:$clientSecret") return refusal("invalid_client", "Bad client credentials")
        val userId = when (form["grant_type"]) {
            "password" -> accounts.values.firstOrNull { it.userName == form["username"] && it.password == form["password"] }?.id
                ?: return refusal("invalid_grant", "Bad credentials")
            "refresh_token" -> refreshTokens.remove(form["refresh_token"])
                ?: return refusal("invalid_grant", "Invalid refresh token")
            else -> return refusal("unsupported_grant_type", "Unsupported grant type")
        }
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = userId
        refreshTokens[refresh] = userId
        return mapOf(
            "access_token" to access, "token_type" to "bearer", "refresh_token" to refresh,
            "expires_in" to 3600, "scope" to (form["scope"] ?: "all")
        )
    }

    private fun refusal(error: String, description: String) = mapOf("error" to error, "error_description" to description)

    private fun account(id: Long) = accounts[id] ?: throw Refusal(404, "no user $id")

    private fun group(id: Long) = groups[id] ?: throw Refusal(404, "no group $id")

    private fun group(group: GroupRecord) = mapOf("id" to group.id, "groupName" to group.name, "groupType" to 0)

    private fun groupsOf(userId: Long) = groups.values.filter { userId in it.members }.map { group(it) }

    private fun friendsOf(userId: Long) = friends.filter { userId in it }.map { pair -> pair.first { it != userId } }

    private fun user(account: Account) = mapOf("id" to account.id, "userName" to account.userName, "email" to account.email)

    private fun formFields(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { '=' in it }.associate {
            val (name, value) = it.split('=', limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun reply(exchange: HttpExchange, status: Int, answer: Any?) {
        val bytes = answer?.let { gson.toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private class Refusal(val code: Int, override val message: String) : Exception(message)
}
