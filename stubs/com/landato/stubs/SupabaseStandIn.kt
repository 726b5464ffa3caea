/*
 * STAND-IN, not the real service: a small in-memory replacement for the Supabase project the app
 * talks to (no such server can be had here). One process on 127.0.0.1 serving, for the endpoints
 * the app's supabase-kt client calls: Auth (/auth/v1), PostgREST tables (/rest/v1), Storage
 * (/storage/v1) and Realtime postgres_changes over the Phoenix websocket (/realtime/v1/websocket).
 * Nothing is persisted; everything lives until the process stops.
 */
package com.landato.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SupabaseStandIn(private val requestedPort: Int = 0) {
    private class User(val id: String, val email: String, val password: String, val createdAt: String)
    private class StoredObject(val bytes: ByteArray, val contentType: String)
    private class Subscription(val session: DefaultWebSocketServerSession, val topic: String, val configs: List<JsonObject>)

    private val users = ConcurrentHashMap<String, User>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val tables = ConcurrentHashMap<String, MutableList<JsonObject>>()
    private val buckets = ConcurrentHashMap<String, ConcurrentHashMap<String, StoredObject>>()
    private val signedTokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val subscriptions = CopyOnWriteArrayList<Subscription>()
    private val changeIds = AtomicLong()
    private val json = Json { ignoreUnknownKeys = true }
    private lateinit var server: EmbeddedServer<*, *>

    /** Column defaults of the project's tables, filled where an insert leaves them out (missing=default). */
    private val columnDefaults = mapOf(
        "payments" to mapOf("status" to JsonPrimitive("pending"), "currency" to JsonPrimitive("CNY")),
        "messages" to mapOf("is_read" to JsonPrimitive(false), "is_deleted" to JsonPrimitive(false)),
        "payment_methods" to mapOf("sort_order" to JsonPrimitive(0)),
        "credit_balances" to mapOf("credits_remaining" to JsonPrimitive(0), "credits_used" to JsonPrimitive(0)),
    )

    val port: Int get() = runBlocking { server.engine.resolvedConnectors().first().port }
    val url: String get() = "http://127.0.0.1:$port"

    fun start(wait: Boolean = false): SupabaseStandIn {
        server = embeddedServer(CIO, port = requestedPort, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                route("/auth/v1") { authRoutes() }
                route("/rest/v1/{table}") {
                    get { call.respondRows(selectRows(call), call) }
                    post { insert(call) }
                    patch { update(call) }
                    delete { remove(call) }
                }
                route("/storage/v1/object") { storageRoutes() }
                webSocket("/realtime/v1/websocket") { realtime(this) }
            }
        }
        server.start(wait = wait)
        return this
    }

    fun stop() = server.stop(100, 1000)

    /** Rows of [table] as stored, for checking what the app wrote. */
    fun rows(table: String): List<JsonObject> = synchronized(tables) { tables[table].orEmpty().toList() }

    /** Inserts [row] as a REST insert would (ids and timestamps filled, realtime notified). */
    fun insert(table: String, row: JsonObject): JsonObject = runBlocking { insertRows(table, listOf(row)).first() }

    /** Stores an object as an upload would. */
    fun putObject(bucket: String, path: String, bytes: ByteArray, contentType: String = "application/octet-stream") {
        buckets.getOrPut(bucket) { ConcurrentHashMap() }[path] = StoredObject(bytes, contentType)
    }

    // ── Auth ────────────────────────────────────────────────────────────────

    private fun io.ktor.server.routing.Route.authRoutes() {
        post("/signup") {
            val body = json.parseToJsonElement(call.receiveText()).jsonObject
            val email = body.string("email")?.trim()?.lowercase() ?: ""
            val password = body.string("password") ?: ""
            when {
                !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email) ->
                    call.authError(HttpStatusCode.BadRequest, "validation_failed", "Unable to validate email address: invalid format")
                password.length < 6 -> call.respondJson(HttpStatusCode.UnprocessableEntity, buildJsonObject {
                    put("code", 422); put("error_code", "weak_password")
                    put("msg", "Password should be at least 6 characters.")
                    put("weak_password", buildJsonObject { put("reasons", buildJsonArray { add(JsonPrimitive("length")) }) })
                })
                users.containsKey(email) ->
                    call.authError(HttpStatusCode.UnprocessableEntity, "user_already_exists", "User already registered")
                else -> {
                    val user = User(UUID.randomUUID().toString(), email, password, now())
                    users[email] = user
                    call.respondJson(HttpStatusCode.OK, session(user))
                }
            }
        }
        post("/token") {
            val body = json.parseToJsonElement(call.receiveText()).jsonObject
            when (call.request.queryParameters["grant_type"]) {
                "password" -> {
                    val user = users[body.string("email")?.trim()?.lowercase()]
                    if (user == null || user.password != body.string("password")) {
                        call.authError(HttpStatusCode.BadRequest, "invalid_credentials", "Invalid login credentials")
                    } else {
                        call.respondJson(HttpStatusCode.OK, session(user))
                    }
                }
                "refresh_token" -> {
                    val userId = refreshTokens.remove(body.string("refresh_token") ?: "")
                    val user = users.values.firstOrNull { it.id == userId }
                    if (user == null) {
                        call.authError(HttpStatusCode.BadRequest, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                    } else {
                        call.respondJson(HttpStatusCode.OK, session(user))
                    }
                }
                else -> call.authError(HttpStatusCode.BadRequest, "unsupported_grant_type", "Unsupported grant type")
            }
        }
        get("/user") {
            val user = call.bearerUser()
            if (user == null) call.authError(HttpStatusCode.Unauthorized, "bad_jwt", "invalid JWT")
            else call.respondJson(HttpStatusCode.OK, userJson(user))
        }
        post("/logout") {
            val userId = call.bearerUser()?.id
            accessTokens.values.removeIf { it == userId }
            refreshTokens.values.removeIf { it == userId }
            call.respondText("", status = HttpStatusCode.NoContent)
        }
    }

    private fun session(user: User): JsonObject {
        val expiresAt = Instant.now().epochSecond + 3600
        // JWT-shaped, since the realtime client reads exp from the token's middle part.
        val claims = """{"sub":"${user.id}","email":"${user.email}","role":"authenticated","exp":$expiresAt}"""
        val encoder = Base64.getEncoder()
        // The header names alg none and the third part is a random string rather than a signature,
        // unlike Supabase Auth, which signs the access tokens it issues.
        val access = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toByteArray()) + "." + UUID.randomUUID().toString().replace("-", "")
        val refresh = UUID.randomUUID().toString().replace("-", "")
        accessTokens[access] = user.id
        refreshTokens[refresh] = user.id
        return buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("expires_in", 3600)
            put("expires_at", expiresAt); put("refresh_token", refresh); put("user", userJson(user))
        }
    }

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id); put("aud", "authenticated"); put("role", "authenticated"); put("email", user.email)
        put("email_confirmed_at", user.createdAt); put("created_at", user.createdAt); put("updated_at", user.createdAt)
        put("app_metadata", buildJsonObject { put("provider", "email") }); put("user_metadata", buildJsonObject {})
    }

    private fun ApplicationCall.bearerUser(): User? {
        val token = request.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val userId = accessTokens[token] ?: return null
        return users.values.firstOrNull { it.id == userId }
    }

    private suspend fun ApplicationCall.authError(status: HttpStatusCode, code: String, message: String) =
        respondJson(status, buildJsonObject { put("code", status.value); put("error_code", code); put("msg", message) })

    // ── REST (PostgREST) ────────────────────────────────────────────────────

    private fun matches(row: JsonObject, column: String, condition: String): Boolean {
        val op = condition.substringBefore('.')
        val operand = condition.substringAfter('.')
        val value = row[column]
        val text = (value as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        // Only eq, neq, in and is are understood here, and each compares the value's text. Other
        // PostgREST operators such as gt, lt or like throw instead, and a not. prefix is read as
        // an operator named not and throws too, whereas PostgREST supports all of these.
        return when (op) {
            "eq" -> text != null && text == operand
            "neq" -> text != null && text != operand
            "in" -> text != null && operand.removePrefix("(").removeSuffix(")").split(',')
                .map { it.trim().removeSurrounding("\"") }.contains(text)
            "is" -> when (operand) {
                "null" -> value == null || value is JsonNull
                "true", "false" -> (value as? JsonPrimitive)?.booleanOrNull == operand.toBoolean()
                else -> false
            }
            else -> throw IllegalArgumentException("unsupported operator: $op")
        }
    }

    private fun filtered(call: ApplicationCall): List<JsonObject> {
        val reserved = setOf("select", "order", "limit", "offset", "columns", "on_conflict")
        val filters = call.request.queryParameters.entries().filter { it.key !in reserved }
        return rows(call.parameters["table"]!!).filter { row ->
            filters.all { (column, conditions) -> conditions.all { matches(row, column, it) } }
        }
    }

    private fun selectRows(call: ApplicationCall): List<JsonObject> {
        // The select parameter is never read, so whole rows come back without column projection or
        // embedded related tables, unlike PostgREST.
        var rows = filtered(call)
        call.request.queryParameters["order"]?.split(',')?.reversed()?.forEach { term ->
            val parts = term.split('.')
            val descending = parts.getOrNull(1) == "desc"
            val nullsFirst = parts.getOrNull(2) == "nullsfirst"
            rows = rows.sortedWith { a, b ->
                val x = a[parts[0]]?.takeIf { it !is JsonNull } as? JsonPrimitive
                val y = b[parts[0]]?.takeIf { it !is JsonNull } as? JsonPrimitive
                when {
                    x == null && y == null -> 0
                    x == null -> if (nullsFirst) -1 else 1
                    y == null -> if (nullsFirst) 1 else -1
                    else -> {
                        val c = if (x.doubleOrNull != null && y.doubleOrNull != null && !x.isString) {
                            x.doubleOrNull!!.compareTo(y.doubleOrNull!!)
                        } else x.content.compareTo(y.content)
                        if (descending) -c else c
                    }
                }
            }
        }
        val offset = call.request.queryParameters["offset"]?.toInt() ?: 0
        val limit = call.request.queryParameters["limit"]?.toInt() ?: Int.MAX_VALUE
        return rows.drop(offset).take(limit)
    }

    private suspend fun ApplicationCall.respondRows(rows: List<JsonObject>, call: ApplicationCall, status: HttpStatusCode = HttpStatusCode.OK) {
        if (call.request.header("Accept")?.contains("vnd.pgrst.object") == true) {
            if (rows.size != 1) {
                respondJson(HttpStatusCode.NotAcceptable, buildJsonObject {
                    put("code", "PGRST116"); put("message", "JSON object requested, multiple (or no) rows returned")
                    put("details", "The result contains ${rows.size} rows")
                })
            } else respondJson(status, rows.first())
        } else respondJson(status, JsonArray(rows))
    }

    private fun wantsRows(call: ApplicationCall) = call.request.header("Prefer")?.contains("return=representation") == true

    private suspend fun insertRows(table: String, input: List<JsonObject>): List<JsonObject> {
        val stamp = now()
        val inserted = input.map { row ->
            JsonObject(buildMap {
                // An id and both timestamps are added on every table, and columns the table does
                // not have are kept, whereas PostgREST rejects an unknown column.
                put("id", JsonPrimitive(UUID.randomUUID().toString()))
                put("created_at", JsonPrimitive(stamp))
                put("updated_at", JsonPrimitive(stamp))
                putAll(columnDefaults[table].orEmpty())
                putAll(row)
            })
        }
        synchronized(tables) { tables.getOrPut(table) { mutableListOf() }.addAll(inserted) }
        inserted.forEach { notifyInsert(table, it) }
        return inserted
    }

    private suspend fun insert(call: ApplicationCall) {
        val body = json.parseToJsonElement(call.receiveText())
        val input = if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject)
        // The on_conflict parameter and the Prefer resolution header are ignored, so an upsert
        // always appends rows with fresh ids and never merges with an existing row as PostgREST
        // does.
        val inserted = insertRows(call.parameters["table"]!!, input)
        if (wantsRows(call)) call.respondRows(inserted, call, HttpStatusCode.Created)
        else call.respondText("", status = HttpStatusCode.Created)
    }

    private suspend fun update(call: ApplicationCall) {
        val changes = json.parseToJsonElement(call.receiveText()).jsonObject
        val table = call.parameters["table"]!!
        val targets = filtered(call)
        val updated = synchronized(tables) {
            val rows = tables.getOrPut(table) { mutableListOf() }
            targets.map { old ->
                val new = JsonObject(old + changes)
                rows[rows.indexOfFirst { it === old }] = new
                new
            }
        }
        if (wantsRows(call)) call.respondRows(updated, call) else call.respondText("", status = HttpStatusCode.NoContent)
    }

    private suspend fun remove(call: ApplicationCall) {
        val targets = filtered(call)
        synchronized(tables) { tables[call.parameters["table"]!!]?.removeAll { row -> targets.any { it === row } } }
        if (wantsRows(call)) call.respondRows(targets, call) else call.respondText("", status = HttpStatusCode.NoContent)
    }

    // ── Storage ─────────────────────────────────────────────────────────────

    private fun io.ktor.server.routing.Route.storageRoutes() {
        suspend fun upload(call: ApplicationCall) {
            val bucket = call.parameters["bucket"]!!
            val path = call.parameters.getAll("path")!!.joinToString("/")
            val objects = buckets.getOrPut(bucket) { ConcurrentHashMap() }
            if (objects.containsKey(path) && call.request.header("x-upsert") != "true") {
                call.respondJson(HttpStatusCode.BadRequest, buildJsonObject {
                    put("statusCode", "409"); put("error", "Duplicate"); put("message", "The resource already exists")
                })
                return
            }
            val bytes = call.receiveChannel().toByteArray()
            objects[path] = StoredObject(bytes, call.request.header("Content-Type") ?: "application/octet-stream")
            call.respondJson(HttpStatusCode.OK, buildJsonObject { put("Key", "$bucket/$path"); put("Id", UUID.randomUUID().toString()) })
        }
        post("/sign/{bucket}/{path...}") {
            val bucket = call.parameters["bucket"]!!
            val path = call.parameters.getAll("path")!!.joinToString("/")
            if (buckets[bucket]?.containsKey(path) != true) return@post call.notFound()
            val expiresIn = json.parseToJsonElement(call.receiveText()).jsonObject["expiresIn"]?.jsonPrimitive?.content?.toLong() ?: 3600
            val token = UUID.randomUUID().toString()
            signedTokens[token] = "$bucket/$path" to Instant.now().epochSecond + expiresIn
            call.respondJson(HttpStatusCode.OK, buildJsonObject { put("signedURL", "/object/sign/$bucket/$path?token=$token") })
        }
        get("/sign/{bucket}/{path...}") {
            val key = call.parameters["bucket"] + "/" + call.parameters.getAll("path")!!.joinToString("/")
            val grant = signedTokens[call.request.queryParameters["token"] ?: ""]
            if (grant == null || grant.first != key || grant.second < Instant.now().epochSecond) {
                return@get call.respondJson(HttpStatusCode.BadRequest, buildJsonObject {
                    put("statusCode", "400"); put("error", "InvalidSignature"); put("message", "The signature is invalid or has expired")
                })
            }
            call.respondObject(call.parameters["bucket"]!!, call.parameters.getAll("path")!!.joinToString("/"))
        }
        get("/public/{bucket}/{path...}") {
            // Any bucket is served through this path whether or not it is public, unlike Supabase
            // Storage, which serves public URLs only for public buckets.
            call.respondObject(call.parameters["bucket"]!!, call.parameters.getAll("path")!!.joinToString("/"))
        }
        post("/{bucket}/{path...}") { upload(call) }
        put("/{bucket}/{path...}") { upload(call) }
        delete("/{bucket}") {
            val objects = buckets[call.parameters["bucket"]!!]
            val prefixes = json.parseToJsonElement(call.receiveText()).jsonObject["prefixes"]?.jsonArray.orEmpty()
            val deleted = prefixes.map { it.jsonPrimitive.content }.filter { objects?.remove(it) != null }
            call.respondJson(HttpStatusCode.OK, JsonArray(deleted.map { buildJsonObject { put("name", it) } }))
        }
    }

    private suspend fun ApplicationCall.respondObject(bucket: String, path: String) {
        val stored = buckets[bucket]?.get(path) ?: return notFound()
        respondBytes(stored.bytes, ContentType.parse(stored.contentType))
    }

    private suspend fun ApplicationCall.notFound() = respondJson(HttpStatusCode.BadRequest, buildJsonObject {
        put("statusCode", "404"); put("error", "not_found"); put("message", "Object not found")
    })

    // ── Realtime (Phoenix channels, postgres_changes) ───────────────────────

    private suspend fun realtime(session: DefaultWebSocketServerSession) {
        try {
            for (frame in session.incoming) {
                if (frame !is Frame.Text) continue
                val message = json.parseToJsonElement(frame.readText()).jsonObject
                val topic = message.string("topic") ?: continue
                val ref = message["ref"] ?: JsonNull
                when (message.string("event")) {
                    "phx_join" -> {
                        val requested = message["payload"]?.jsonObject?.get("config")?.jsonObject
                            ?.get("postgres_changes")?.jsonArray.orEmpty().map { it.jsonObject }
                        val configs = requested.map { JsonObject(it + ("id" to JsonPrimitive(changeIds.incrementAndGet()))) }
                        subscriptions.add(Subscription(session, topic, configs))
                        session.sendMessage(topic, "phx_reply", ref, buildJsonObject {
                            put("status", "ok"); put("response", buildJsonObject { put("postgres_changes", JsonArray(configs)) })
                        })
                    }
                    "phx_leave" -> {
                        subscriptions.removeIf { it.session === session && it.topic == topic }
                        session.sendMessage(topic, "phx_reply", ref, buildJsonObject { put("status", "ok"); put("response", buildJsonObject {}) })
                        session.sendMessage(topic, "phx_close", ref, buildJsonObject {})
                    }
                    else -> session.sendMessage(topic, "phx_reply", ref, buildJsonObject {
                        put("status", "ok"); put("response", buildJsonObject {})
                    })
                }
            }
        } finally {
            subscriptions.removeIf { it.session === session }
        }
    }

    /**
     * Only inserts raise events here, because update and remove never notify subscribers, whereas
     * Supabase Realtime also delivers UPDATE and DELETE changes.
     */
    private suspend fun notifyInsert(table: String, record: JsonObject) {
        for (subscription in subscriptions) {
            val ids = subscription.configs.filter { config ->
                config.string("schema") in listOf("public", "*") &&
                    config.string("table").let { it == null || it == table || it == "*" } &&
                    config.string("event") in listOf("INSERT", "*") &&
                    config.string("filter").let { filter ->
                        filter == null || matches(record, filter.substringBefore('='), filter.substringAfter('='))
                    }
            }.map { it["id"]!! }
            if (ids.isEmpty()) continue
            runCatching {
                subscription.session.sendMessage(subscription.topic, "postgres_changes", JsonNull, buildJsonObject {
                    put("ids", JsonArray(ids))
                    put("data", buildJsonObject {
                        put("type", "INSERT"); put("schema", "public"); put("table", table)
                        put("commit_timestamp", now()); put("errors", JsonNull); put("record", record)
                        // Every column is reported with type text, whatever its stored value,
                        // unlike Realtime, which gives each column's real type.
                        put("columns", JsonArray(record.keys.map { buildJsonObject { put("name", it); put("type", "text") } }))
                    })
                })
            }
        }
    }

    private suspend fun DefaultWebSocketServerSession.sendMessage(topic: String, event: String, ref: JsonElement, payload: JsonObject) {
        send(Frame.Text(JsonObject(mapOf("topic" to JsonPrimitive(topic), "event" to JsonPrimitive(event), "payload" to payload, "ref" to ref)).toString()))
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun now() = Instant.now().toString()

    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private suspend fun ApplicationCall.respondJson(status: HttpStatusCode, body: JsonElement) =
        respondText(body.toString(), ContentType.Application.Json, status)

    companion object {
        /** Starts the stand-in and blocks: port from the first argument, else supabase.port, else 54321. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("supabase.port")?.toInt() ?: 54321
            println("Supabase stand-in on http://127.0.0.1:$port")
            SupabaseStandIn(port).start(wait = true)
        }
    }
}
