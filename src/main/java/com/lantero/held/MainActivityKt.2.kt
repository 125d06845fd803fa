package com.lantero.held

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ── Action helpers ──────────────────────────────────────────────

// Reloads the local state and, when paired, the live data on the IO dispatcher.
private fun refresh(
    scope: CoroutineScope, filesDir: File, api: OwnerApi,
    localState: MutableState<LocalState>, online: MutableState<Boolean>, live: MutableState<JSONObject?>
): Job = scope.launch {
    withContext(Dispatchers.IO) { refreshOnIo(filesDir, api, localState, online, live) }
}

/**
 * Reads files and calls the network; callers must keep it off the main thread, as refresh does.
 */
private fun refreshOnIo(
    filesDir: File, api: OwnerApi,
    localState: MutableState<LocalState>, online: MutableState<Boolean>, live: MutableState<JSONObject?>
) {
    // The local state is published before the network call, so it updates even when live() fails.
    val fresh = readLocal(filesDir)
    localState.value = fresh
    // No network call without a pairing; an unpaired state or a null or empty token always reads
    // as offline, with live data cleared.
    if (!fresh.paired || fresh.pairingToken.isNullOrEmpty()) { online.value = false; live.value = null; return }
    try {
        val l = api.live()
        live.value = l
        online.value = true
    } catch (e: Exception) {
        Applog.e("refresh live", e)
        online.value = false
        live.value = null
    }
}

// ── Theme + small composables ───────────────────────────────────

private val Card = Color(0xFFFFFFFF)
private val Ink2 = Color(0xFF6B6357)

@Composable
private fun HeldCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Card, RoundedCornerShape(10.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.Top
    ) { content() }
}

@Composable
private fun Label(text: String) {
    // Labels always render uppercase, whatever case the caller passes.
    Text(text.uppercase(), color = Ink2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
}

@Composable
private fun Mono(text: String) {
    Text(text, color = Ink2, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
}
