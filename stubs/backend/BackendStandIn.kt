// Stand-in for the app's backend: every endpoint of data/DalnoNexApi.kt on the JDK's HTTP server,
// state in memory, seeded from seed.json beside this file. It is no part of the app.
package com.dalnonex.stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class BackendStandIn(seed: File = File("stubs/backend/seed.json")) {
    private class Reply(val code: Int, val body: JsonElement? = null)
    private class Call(val method: String, val path: List<String>, val query: Map<String, String>, val body: ByteArray, val user: String?, val contentType: String)

    private val gson = Gson()
    private val seedData = JsonParser.parseString(seed.readText()).asJsonObject
    private val users = seedData.getAsJsonArray("users").associate { it.asJsonObject["email"].asString to it.asJsonObject["password"].asString }
    val zones: List<JsonObject> = seedData.getAsJsonArray("zones").map { it.asJsonObject }
    private val reviewAlerts = seedData.getAsJsonArray("reviewAlerts").map { it.asJsonObject }
    private val accessTokens = mutableMapOf<String, Pair<String, Long>>()
    private val refreshTokens = mutableMapOf<String, String>()
    val sessions = linkedMapOf<String, JsonObject>()
    val reports = linkedMapOf<String, JsonObject>()
    val statusChecks = mutableListOf<JsonObject>()
    val media = linkedMapOf<String, ByteArray>()
    private var server: HttpServer? = null

    /** Starts on 127.0.0.1 and returns the base URL to hand the app. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/v1/") { exchange -> serve(exchange) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/v1/"
    }

    fun stop() {
        server?.stop(0)
    }

    /** Ends every access token as its lifetime would. */
    @Synchronized
    fun expireAccessTokens() {
        accessTokens.replaceAll { _, (user, _) -> user to 0L }
    }

    private fun serve(exchange: HttpExchange) {
        val reply = runCatching {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split("&").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val body = exchange.requestBody.readBytes()
            synchronized(this) {
                val user = accessTokens[token]?.takeIf { it.second > System.currentTimeMillis() }?.first
                val path = uri.path.removePrefix("/v1/").split("/").filter(String::isNotEmpty)
                route(Call(exchange.requestMethod, path, query, body, user, exchange.requestHeaders.getFirst("Content-Type").orEmpty()))
            }
        }.getOrElse { Reply(400, message(it.message ?: "bad request")) }
        val bytes = reply.body?.let { gson.toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun route(call: Call): Reply {
        val p = call.path
        val writes = call.method == "POST" && p.firstOrNull() != "auth"
        if ((writes || p == listOf("parking-sessions", "active")) && call.user == null) return Reply(401, message("unauthorized"))
        return when {
            p == listOf("health") -> Reply(200, obj("status" to "ok"))
            p == listOf("auth", "login") -> login(json(call))
            p == listOf("auth", "refresh") -> refresh(json(call))
            p == listOf("auth", "logout") -> {
                refreshTokens.remove(json(call)["refreshToken"]?.asString)
                Reply(200)
            }
            p == listOf("parking-sessions") -> createSession(call)
            p == listOf("parking-sessions", "active") ->
                sessions.values.lastOrNull { it["owner"].asString == call.user && isRunning(it) }
                    ?.let { Reply(200, it) } ?: Reply(204)
            p.size == 2 && p[0] == "parking-sessions" -> updateSession(call, p[1])
            p == listOf("parking-zones") -> Reply(200, obj("items" to near(zones, call.query)))
            p.size >= 2 && p[0] == "parking-zones" -> zone(call, p)
            p == listOf("community-reports") -> createReport(call)
            p == listOf("community-reports", "nearby") -> Reply(200, near(reports.values, call.query))
            p.size == 3 && p[0] == "community-reports" -> {
                val report = reports[p[1]] ?: return Reply(404, message("unknown report"))
                val field = if (p[2] == "confirm") "confirmation_count" else "dispute_count"
                report.addProperty(field, (report[field]?.asInt ?: 0) + 1)
                if (p[2] == "confirm") report.addProperty("independent_confirmation_count", report[field].asInt)
                Reply(200)
            }
            p == listOf("media-evidence") -> uploadMedia(call)
            else -> Reply(404, message("unknown endpoint"))
        }
    }

    private fun login(request: JsonObject): Reply {
        val email = request["email"]?.asString
        if (email == null || users[email] == null || users[email] != request["password"]?.asString) return Reply(401, message("invalid credentials"))
        return Reply(200, issueTokens(email))
    }

    private fun refresh(request: JsonObject): Reply {
        val user = refreshTokens.remove(request["refreshToken"]?.asString) ?: return Reply(401, message("invalid refresh token"))
        return Reply(200, issueTokens(user))
    }

    private fun issueTokens(user: String): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user to System.currentTimeMillis() + TOKEN_SECONDS * 1000
        refreshTokens[refresh] = user
        return obj("accessToken" to access, "refreshToken" to refresh, "expiresIn" to TOKEN_SECONDS)
    }

    private fun createSession(call: Call): Reply {
        val request = json(call)
        val id = "session-${sessions.size + 1}"
        val session = obj(
            "id" to id, "zone_id" to request["zone_id"]?.asString, "status" to "active",
            "started_at" to request["started_at"].asString, "ends_at" to request["ends_at"].asString,
            "latitude" to request["latitude"]?.asDouble, "longitude" to request["longitude"]?.asDouble, "owner" to call.user,
        )
        sessions[id] = session
        return Reply(201, session)
    }

    private fun updateSession(call: Call, id: String): Reply {
        val session = sessions[id]?.takeIf { it["owner"].asString == call.user } ?: return Reply(404, message("unknown session"))
        val request = json(call)
        listOf("status", "ends_at", "ended_at").forEach { key -> request[key]?.let { session.add(key, it) } }
        return Reply(200, session)
    }

    private fun isRunning(session: JsonObject): Boolean {
        val status = session["status"].asString
        if (status in setOf("ended", "cancelled", "expired")) return false
        return status == "paused" || Instant.parse(session["ends_at"].asString).isAfter(Instant.now())
    }

    private fun zone(call: Call, p: List<String>): Reply {
        val zone = zones.firstOrNull { it["id"].asString == p[1] } ?: return Reply(404, message("unknown zone"))
        return when (p.getOrNull(2)) {
            null -> Reply(200, zone)
            "review-alerts" -> Reply(200, obj("items" to reviewAlerts.filter { it["zoneId"].asString == p[1] }.toJsonArray()))
            "status-check" -> {
                statusChecks += json(call).apply { addProperty("zoneId", p[1]); addProperty("user", call.user) }
                Reply(200)
            }
            else -> Reply(404, message("unknown endpoint"))
        }
    }

    private fun createReport(call: Call): Reply {
        val request = json(call)
        val id = "report-${reports.size + 1}"
        val latitude = request["lat"].asDouble
        val longitude = request["lng"].asDouble
        val zone = zones.firstOrNull { distance(it, latitude, longitude) <= it["radiusM"].asDouble }
        reports[id] = obj(
            "id" to id, "zone_id" to zone?.get("id")?.asString, "category" to (request["category"]?.asString ?: "unbekannt"),
            "lat" to latitude, "lng" to longitude, "accuracy" to request["accuracy"].asFloat,
            "observed_at" to Instant.now().toString(), "confirmation_count" to 0, "independent_confirmation_count" to 0,
            "status" to "open", "confidence" to 0.5, "description" to request["description"]?.asString,
            "evidenceMediaId" to request["evidenceMediaId"]?.asString, "reporter" to call.user,
        )
        return Reply(201)
    }

    /** Takes the multipart part named "file". */
    private fun uploadMedia(call: Call): Reply {
        val boundary = "--" + call.contentType.substringAfter("boundary=", "").trim('"')
        val text = String(call.body, Charsets.ISO_8859_1)
        val part = text.split(boundary).firstOrNull { "name=\"file\"" in it.substringBefore("\r\n\r\n") }
            ?: return Reply(400, message("part file missing"))
        val filename = Regex("filename=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: "upload"
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val id = "media-${media.size + 1}"
        media[id] = content
        return Reply(201, obj("id" to id, "filename" to filename, "stored" to true, "byteSize" to content.size))
    }

    private fun near(items: Collection<JsonObject>, query: Map<String, String>): JsonArray {
        val latitude = query.getValue("lat").toDouble()
        val longitude = query.getValue("lng").toDouble()
        val radius = query["radius"]?.toDouble() ?: 500.0
        return items.map { it to distance(it, latitude, longitude) }.filter { it.second <= radius }
            .sortedBy { it.second }.map { it.first }.toJsonArray()
    }

    private fun distance(item: JsonObject, latitude: Double, longitude: Double): Double {
        val lat1 = Math.toRadians(item["lat"].asDouble)
        val lat2 = Math.toRadians(latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(longitude - item["lng"].asDouble)
        val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLng / 2).pow(2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }

    private fun json(call: Call): JsonObject = JsonParser.parseString(String(call.body)).asJsonObject
    private fun message(text: String) = obj("message" to text)
    private fun obj(vararg pairs: Pair<String, Any?>) = gson.toJsonTree(mapOf(*pairs)).asJsonObject
    private fun List<JsonObject>.toJsonArray() = JsonArray().also { array -> forEach(array::add) }

    private companion object {
        const val TOKEN_SECONDS = 900L
        const val EARTH_RADIUS_M = 6_371_000.0
    }
}
