/*
 * Pauses or resumes lending, with true meaning resume. It picks the matching busy label and clears
 * the old error, then a coroutine calls setLending on the IO dispatcher and refreshes.
 */
package com.lantero.held

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Lending toggle (Pause / Resume lending): setLending(flag) then refresh.
 */
internal class LendingToggle(
    val scope: CoroutineScope,
    val busy: MutableState<String?>,
    val error: MutableState<String?>,
    val api: OwnerApi,
    val filesDir: File,
    val local: MutableState<LocalState>,
    val online: MutableState<Boolean>,
    val live: MutableState<JSONObject?>,
) : (Boolean) -> Unit {
    override fun invoke(flag: Boolean) {
        busy.value = if (flag) "Resuming…" else "Pausing…"
        error.value = null
        scope.launch {
            error.value = withContext(Dispatchers.IO) { api.setLending(flag) }
            busy.value = null
            // This runs whether or not setLending returned an error text, so the screen follows
            // the backend either way.
            refresh(scope, filesDir, api, local, online, live)
        }
    }
}
