/*
 * Applies the staged byte budget. A call sets a busy label and clears the previous error, then a
 * coroutine calls setCapacity on the IO dispatcher, clears busy and refreshes device state.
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
 * "Apply" the staged budget: setCapacity(pending) then refresh.
 */
internal class ApplyBudgetAction(
    val pending: Long,
    val scope: CoroutineScope,
    val busy: MutableState<String?>,
    val error: MutableState<String?>,
    val api: OwnerApi,
    val filesDir: File,
    val local: MutableState<LocalState>,
    val online: MutableState<Boolean>,
    val live: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        busy.value = "Applying ${fmtBytes(pending)} budget…"
        error.value = null
        scope.launch {
            // The call's result becomes the error text, so a null return leaves no error showing.
            error.value = withContext(Dispatchers.IO) { api.setCapacity(pending) }
            busy.value = null
            refresh(scope, filesDir, api, local, online, live)
        }
    }
}
