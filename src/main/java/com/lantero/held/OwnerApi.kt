package com.lantero.held

import org.json.JSONObject

/**
 * Client for the owner hub, through [TubeApi]'s plain HttpURLConnection call; the owner session
 * is sent as X-Held-Session.
 * Every call blocks: callers keep it off the main thread.
 */
class OwnerApi(private val base: String) {
    /** The owner session that claiming this device gave; null until claimed. */
    @Volatile var token: String? = null
    @Volatile var deviceId: String? = null
        private set

    /** myDevice's third part when the hub refuses the session. */
    val SESSION_DEAD = "session dead"

    // TubeApi's call sends the session as X-Held-Session and posts when it is given a body.
    private fun call(method: String, path: String, body: JSONObject?): Pair<Int, JSONObject> =
        TubeApi(base).call(path, null, token, if (method == "POST") body ?: JSONObject() else null)

    /** Binds this device by its claim code; null on success, else the reason. */
    fun claimSelf(code: String): String? = try {
        val (status, o) = call("POST", "/me/claim", JSONObject().put("code", code))
        if (status == 200) {
            token = o.getString("session")
            deviceId = o.getString("device_id")
            null
        } else o.optJSONObject("error")?.optString("why") ?: "the hub answered $status"
    } catch (e: Exception) {
        e.message ?: "the hub could not be reached"
    }

    /** The device's live state: (body, ok, error); the error is [SESSION_DEAD] on a refused session. */
    fun myDevice(): Triple<JSONObject?, Boolean, String?> = try {
        val (status, o) = call("GET", "/auth/status", null)
        when (status) {
            200 -> Triple(o, true, null)
            401 -> Triple(null, false, SESSION_DEAD)
            else -> Triple(null, false, "the hub answered $status")
        }
    } catch (e: Exception) {
        Triple(null, false, e.message ?: "the hub could not be reached")
    }

    /** The live state, or an exception. */
    fun live(): JSONObject = myDevice().let { (o, ok, err) -> if (ok && o != null) o else throw IllegalStateException(err) }

    fun setCapacity(bytes: Long): String? =
        if (post("/me/claim/alloc?budget=$bytes")) null else "Could not change the budget."

    /** The hub takes "paused", the inverse of lending. */
    fun setLending(lending: Boolean): String? =
        if (post("/me/claim/pause?paused=${!lending}")) null else "Could not change the setting."

    private fun post(path: String): Boolean = runCatching { call("POST", path, null).first == 200 }.getOrDefault(false)
}
