// Stand-in server: the owner hub and the edge cache's /tube/v1 surface, which can't be had here.
// One small JDK HttpServer on 127.0.0.1 with a free port, written from the app's calls; the tests
// and the start point the app at it through the "held" settings hub_base and tube_ec.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StandInServer : AutoCloseable {
    /** A device record on the hub, bound by its claim code. */
    class Device(val id: String, var usedBytes: Long, var capacityBytes: Long, var paused: Boolean, var online: Boolean)

    private val random = SecureRandom()
    private val devices = ConcurrentHashMap<String, Device>()
    private val sessions = ConcurrentHashMap<String, Device>()
    private val pendingCodes = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val mail = ConcurrentHashMap<String, String>()

    /** Every bundle that /tube/v1/publish accepted, in order. */
    val published = CopyOnWriteArrayList<JSONObject>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    /** Adds a device record that the claim code binds to. */
    fun device(claimCode: String, usedBytes: Long, capacityBytes: Long, paused: Boolean = false, online: Boolean = true) =
        Device("dev-${devices.size + 1}", usedBytes, capacityBytes, paused, online).also { devices[claimCode] = it }

    /** Forgets every owner session, as the hub does when they expire. */
    fun dropSessions() = sessions.clear()

    /** The stand-in's mailbox: the last sign-in code sent to this email. */
    fun mailbox(email: String): String? = mail[email]

    override fun close() = server.stop(0)

    private fun token(prefix: String) = prefix + ByteArray(12).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun answer(ex: HttpExchange, code: Int, o: JSONObject) {
        val body = o.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun refuse(ex: HttpExchange, code: Int, what: String, why: String) =
        answer(ex, code, JSONObject().put("error", JSONObject().put("what", what).put("why", why)))

    private fun handle(ex: HttpExchange) {
        val text = ex.requestBody.bufferedReader(Charsets.UTF_8).readText()
        val body = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val session = ex.requestHeaders.getFirst("X-Held-Session")?.let { sessions[it] }
        when (ex.requestMethod + " " + ex.requestURI.path) {
            "POST /me/claim" -> {
                val d = devices[body.optString("code")] ?: return refuse(ex, 404, "unknown code", "no device has this claim code")
                val s = token("s-").also { sessions[it] = d }
                answer(ex, 200, JSONObject().put("session", s).put("device_id", d.id))
            }
            "GET /auth/status" -> {
                val d = session ?: return refuse(ex, 401, "no session", "claim the device again")
                answer(ex, 200, JSONObject().put("device_id", d.id).put("online", d.online).put("used_bytes", d.usedBytes)
                    .put("capacity_bytes", d.capacityBytes).put("lending_paused", d.paused))
            }
            "POST /me/claim/alloc" -> {
                val d = session ?: return refuse(ex, 401, "no session", "claim the device again")
                val budget = query["budget"]?.toLongOrNull()?.takeIf { it > 0 } ?: return refuse(ex, 400, "bad budget", "budget must be a positive number of bytes")
                d.capacityBytes = budget
                answer(ex, 200, JSONObject().put("capacity_bytes", budget))
            }
            "POST /me/claim/pause" -> {
                val d = session ?: return refuse(ex, 401, "no session", "claim the device again")
                d.paused = query["paused"]?.toBooleanStrictOrNull() ?: return refuse(ex, 400, "bad flag", "paused must be true or false")
                answer(ex, 200, JSONObject().put("lending_paused", d.paused))
            }
            "POST /tube/v1/auth/start" -> {
                val email = body.optString("email").trim()
                if ("@" !in email) return refuse(ex, 400, "bad email", "an email address has an @")
                val code = "%06d".format(random.nextInt(1_000_000))
                pendingCodes[email] = code
                mail[email] = code
                println("stand-in mail to $email: your code is $code")
                answer(ex, 200, JSONObject())
            }
            "POST /tube/v1/auth/verify" -> {
                val email = body.optString("email").trim()
                if (pendingCodes[email] == null || pendingCodes[email] != body.optString("code")) {
                    return refuse(ex, 401, "wrong code", "ask for a new code and try again")
                }
                pendingCodes.remove(email)
                val t = token("t-").also { tokens[it] = email }
                answer(ex, 200, JSONObject().put("token", t).put("email", email))
            }
            "POST /tube/v1/publish" -> publish(ex, body, session)
            else -> refuse(ex, 404, "not found", ex.requestURI.path)
        }
    }

    private fun publish(ex: HttpExchange, body: JSONObject, session: Device?) {
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (bearer == null || tokens[bearer] == null) return refuse(ex, 401, "not signed in", "sign in to your enclave account")
        if (session == null) return refuse(ex, 401, "no owner session", "the hub did not give this session")
        val sha = Regex("[0-9a-f]{64}")
        val chunks = body.optJSONArray("chunk_shas")
        val bad = when {
            body.optString("title").isBlank() -> "title is empty"
            body.optString("visibility") !in setOf("public", "signed_in", "private") -> "unknown visibility"
            body.optString("device_id") != session.id -> "device_id is not this session's device"
            !sha.matches(body.optString("content_sha")) -> "content_sha is not a SHA-256"
            chunks == null || chunks.length() == 0 -> "chunk_shas is empty"
            (0 until chunks.length()).any { !sha.matches(chunks.optString(it)) } -> "a chunk hash is not a SHA-256"
            body.optLong("size_bytes") <= 0 -> "size_bytes must be positive"
            else -> null
        }
        if (bad != null) return refuse(ex, 400, "bad bundle", bad)
        published += body
        answer(ex, 200, JSONObject().put("content_id", "v-" + body.getString("content_sha").take(16)))
    }
}
