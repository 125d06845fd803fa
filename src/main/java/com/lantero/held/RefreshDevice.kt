package com.lantero.held

import androidx.compose.runtime.MutableState
import java.io.File
import org.json.JSONObject

/**
 * Reads Held's own device state. Only a successful backend call marks it reachable.
 * A dead session is reported by the API as the sentinel; we then re-bind via the
 * locally-stored claim code and retry once.
 */
internal suspend fun refreshDevice(
    filesDir: File,
    api: OwnerApi,
    local: MutableState<LocalState>,
    online: MutableState<Boolean>,
    live: MutableState<JSONObject?>,
) {
    local.value = readLocal(filesDir)
    // Without a stored claim code, online and live keep their previous values.
    val code = local.value.claim ?: return
    if (api.token == null) api.claimSelf(code)
    var r = api.myDevice()
    // Token dropped so claimSelf re-binds; myDevice retried once, only if that claim returns null.
    if (r.third == api.SESSION_DEAD) {
        api.token = null
        if (api.claimSelf(code) == null) r = api.myDevice()
    }
    // Needs a successful call, a non-null body and its online flag true.
    online.value = r.second && r.first != null && r.first!!.optBoolean("online")
    live.value = r.first
}
