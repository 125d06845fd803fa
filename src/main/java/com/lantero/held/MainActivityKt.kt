/*
 * Draws the owner's storage screen, which shows how much this device lends, lets the owner change
 * the budget and pause lending, and has a second tab for publishing. HeldScreen keeps the local
 * record, the hub's live JSON, an online flag and the busy and error messages as Compose states.
 * It polls the hub through refresh, which re-reads the local record and then asks the hub for the
 * live state. Shown values prefer the live data while online and fall back to the local record
 * otherwise. The action objects (apply budget, toggle lending, retry) receive the same state
 * holders, so their results reach the screen by writing those states and not through return
 * values.
 */
package com.lantero.held

import android.content.Context
import android.os.StatFs
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Needs the app's files directory, which holds the local record and is measured for free space,
 * and reads the hub address from the "held" preferences of the current context.
 */
@Composable
fun HeldScreen(filesDir: File) {
    // Held as states, so the refresh and the actions below can be handed them.
    val localState = remember { mutableStateOf(readLocal(filesDir)) }
    val onlineState = remember { mutableStateOf(false) }
    val liveState = remember { mutableStateOf<JSONObject?>(null) }
    val busyState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val local by localState
    val online by onlineState
    val live by liveState
    val busy by busyState
    val error by errorState
    // The hub's address is a setting beside the edge cache's tube_ec, so a run can point it elsewhere.
    val prefs = LocalContext.current.getSharedPreferences("held", Context.MODE_PRIVATE)
    // Built once per entry into composition, so a changed hub_base preference is picked up only
    // when the screen is composed again; the key's default keeps getString from returning null.
    val api = remember { OwnerApi(prefs.getString("hub_base", "https://relay.example:8443")!!) }
    val scope = rememberCoroutineScope()

    /** Re-read the local record and ask the hub for the live state. */
    fun refresh(): Job = refresh(scope, filesDir, api, localState, onlineState, liveState)

    // Keep the picture current: a probe on open and a poll after, so a device
    // that wakes or changes is reflected without a tap on a button.
    LaunchedEffect(Unit) {
        // join waits for each refresh to finish, so polls never overlap and the 10 s pause counts
        // from the end of the previous one; the loop ends when LaunchedEffect is cancelled as the
        // screen leaves composition.
        while (true) {
            refresh().join()
            delay(10_000)
        }
    }

    // Fall back to the local record when the hub is unreachable.
    val used = live?.let { if (online) it.optLong("used_bytes") else null } ?: local.usedBytes
    // A live capacity of 0, or a missing one (optLong returns 0), is dropped by takeIf, so the
    // local budget is shown instead; used_bytes and lending_paused have no such guard and are
    // taken as optLong and optBoolean give them.
    val budget = live?.let {
        if (online) it.optLong("capacity_bytes").takeIf { c -> c > 0L } else null
    } ?: local.budgetBytes
    val paused = live?.let { if (online) it.optBoolean("lending_paused") else null } ?: local.paused

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                "held", color = Brass, fontSize = 26.sp,
                fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium,
            )
            Text("·storage", color = Ink, fontSize = 26.sp, fontFamily = FontFamily.Monospace)
        }
        Spacer(Modifier.height(16.dp))

        // Selected tab: 0 = Storage, 1 = Publish.
        var tab by remember { mutableStateOf(0) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Line, RoundedCornerShape(9.dp))
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each label's index is the value stored in tab, so the order of this list must match
            // the 0/1 meaning used below.
            listOf("Storage", "Publish").forEachIndexed { i, label ->
                val on = tab == i
                Text(
                    text = label,
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            if (on) Card else Color.Transparent,
                            RoundedCornerShape(7.dp),
                        )
                        .clickable { tab = i }
                        .padding(vertical = 9.dp),
                    color = if (on) Ink else Ink2,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        if (tab == 1) {
            // Token and device id are passed as lambdas, so PublishTab reads the api's current
            // values whenever it calls them rather than values captured when this screen was
            // composed.
            PublishTab(
                filesDir = filesDir,
                ownerSession = { api.token },
                deviceId = { api.deviceId },
                online = online,
            )
            Spacer(Modifier.height(30.dp))
            Text("Held · spare storage, held safely", color = Ink3, fontSize = 12.sp)
            Spacer(Modifier.height(20.dp))
        } else {

        // ── Connection ──────────────────────────────────────────────────────
        HeldCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).background(if (online) Teal else Ink3, CircleShape))
                Spacer(Modifier.width(8.dp))
                Text(if (online) "Connected" else "Not connected",
                    color = if (online) Teal else Ink2, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                if (paused) {
                    Spacer(Modifier.width(10.dp))
                    Box(
                        Modifier
                            .background(WarnBg, RoundedCornerShape(99.dp))
                            .padding(horizontal = 9.dp, vertical = 2.dp),
                    ) { Text("paused", color = Warn, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
            Spacer(Modifier.height(16.dp))

            // The dial
            val frac = if (budget > 0) (used.toFloat() / budget).coerceIn(0f, 1f) else 0f
            LinearProgressIndicator(
                progress = { frac },
                modifier = Modifier.fillMaxWidth().height(8.dp),
                color = Brass, trackColor = Line,
            )
            Spacer(Modifier.height(8.dp))
            Text("${fmtBytes(used)} of ${fmtBytes(budget)} in use", color = Ink2, fontSize = 13.sp)
            Spacer(Modifier.height(18.dp))

            // Largest budget offered: 80% of the free space plus what this device already holds.
            val maxBudget = remember(local) {
                (StatFs(filesDir.absolutePath).availableBytes + local.usedBytes) * 8 / 10
            }
            // Slider stops; the current budget is always one of them.
            val detents = remember(maxBudget, budget) {
                (budgetSteps(maxBudget) + budget).filter { it > 0 }.distinct().sorted()
            }
            // Keyed on budget and detents, so the thumb goes back to the current budget whenever
            // the hub or local record reports a new one and any unapplied choice is dropped.
            var pendingIdx by remember(budget, detents) { mutableStateOf(nearestIndex(detents, budget)) }
            val pending = detents[pendingIdx]

            Row(
                modifier = Modifier.fillMaxWidth().height(44.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    fmtBytes(pending),
                    color = Ink, fontSize = 24.sp,
                    fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium,
                )
                // Only shown while the chosen stop differs from the current budget; the check is
                // repeated inside the click because state can change between drawing and tapping,
                // and the trailing () runs the action object that was just built.
                if (pending != budget) HeldButton("Apply", busy == null && online) {
                    if (busy != null || !online) return@HeldButton
                    ApplyBudgetAction(pending, scope, busyState, errorState, api, filesDir, localState, onlineState, liveState)()
                }
            }
            // The slider moves over indices, not bytes: Compose's steps counts only the positions
            // between the two ends, so with 5 detents the range 0..4 with 3 steps gives exactly 5
            // positions, one per detent.
            Slider(
                value = pendingIdx.toFloat(),
                onValueChange = { pendingIdx = it.roundToInt().coerceIn(0, detents.lastIndex) },
                enabled = busy == null && online,
                valueRange = 0f..(detents.size - 1).toFloat(),
                steps = (detents.size - 2).coerceAtLeast(0),
                colors = SliderDefaults.colors(
                    thumbColor = Brass, activeTrackColor = Brass, inactiveTrackColor = Line,
                    // Tick marks are hidden.
                    activeTickColor = Color.Transparent, inactiveTickColor = Color.Transparent,
                    disabledThumbColor = Ink3, disabledActiveTrackColor = Line,
                ),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Mono(fmtBytes(detents.first()))
                Mono("up to " + fmtBytes(detents.last()))
            }
            // Appears only when the chosen stop is below the current budget.
            if (pending < budget) {
                Text(
                    "Nothing is deleted — the device just stops taking new data.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Ink3, fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.height(14.dp))

        // ── Lend / pause ───────────────────────────────────────────────────
        HeldCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Lend storage", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Text(
                        if (paused) "Paused. What is already here keeps serving."
                        else "Accepting new data within the budget.",
                        color = Ink2, fontSize = 13.sp,
                    )
                }
                // on means lending — the switch reads as state, not an instruction
                Switch(
                    checked = !paused,
                    onCheckedChange = { lending ->
                        if (busy == null && online) {
                            // LendingToggle sets busy before its launch, so the switch and slider are
                            // disabled at once and a second tap is ignored.
                            LendingToggle(scope, busyState, errorState, api, filesDir, localState, onlineState, liveState)(lending)
                        }
                    },
                    enabled = busy == null && online,
                    colors = SwitchDefaults.colors(checkedThumbColor = Card, checkedTrackColor = Teal),
                )
            }
        }
        Spacer(Modifier.height(14.dp))

        // ── The claim — for the web ─────────────────────────────────────────
        HeldCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Manage on the web", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Text("with this code", color = Ink3, fontSize = 12.sp)
                }
                // Until the local record has a claim code, a placeholder is shown in its place.
                Text(
                    local.claim ?: "starting…",
                    color = Brass, fontSize = 17.sp,
                    fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium,
                )
            }
        }

        // ── Status line ─────────────────────────────────────────────────────
        busy?.let {
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp), color = Brass, strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text(it, color = Ink2, fontSize = 13.sp)
            }
        }
        error?.let {
            Spacer(Modifier.height(14.dp))
            HeldCard {
                Text(it, color = ErrColor, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                // Tapping Retry hands the shared error and data states to RefreshAfterError, so
                // whatever it changes shows up here.
                Text(
                    "Retry",
                    modifier = Modifier.clickable(
                        onClick = RefreshAfterError(errorState, scope, filesDir, api, localState, onlineState, liveState)
                    ),
                    color = Brass, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Offline, but configured: the numbers shown are this device's own,
        // said so plainly. Changing them needs the connection.
        if (!online && local.claim != null) {
            Spacer(Modifier.height(14.dp))
            Text(
                "These are this device's own numbers. Changing them needs " +
                    "the connection.",
                color = Ink3, fontSize = 12.sp,
            )
        }

        Spacer(Modifier.height(28.dp))
        }
    }
}

// ── Action helpers ──────────────────────────────────────────────

// Reloads the local state and, when paired, the live data on the IO dispatcher.
internal fun refresh(
    scope: CoroutineScope, filesDir: File, api: OwnerApi,
    localState: MutableState<LocalState>, online: MutableState<Boolean>, live: MutableState<JSONObject?>
): Job = scope.launch {
    withContext(Dispatchers.IO) { refreshDevice(filesDir, api, localState, online, live) }
}

/**
 * The local record is written first, so the screen updates even when the hub call that follows
 * fails.
 */
private fun refreshOnIo(
    filesDir: File, api: OwnerApi,
    localState: MutableState<LocalState>, online: MutableState<Boolean>, live: MutableState<JSONObject?>
) {
    val fresh = readLocal(filesDir)
    localState.value = fresh
    // No network call without a claim; an unclaimed state or a null or empty claim always reads
    // as offline, with live data cleared.
    if (fresh.claim.isNullOrEmpty()) { online.value = false; live.value = null; return }
    try {
        // online is set only after api.live() returns, so a failed call never leaves the flag true
        // beside stale live data.
        live.value = api.live()
        online.value = true
    } catch (e: Exception) {
        Log.e("held", "refresh live", e)
        online.value = false
        live.value = null
    }
}

// ── Theme + small composables ───────────────────────────────────

@Composable
internal fun HeldCard(content: @Composable ColumnScope.() -> Unit) {
    // Stacks the caller's content in a full-width column on the card colour with 10 dp rounded
    // corners and 18 dp inner padding; the card spacing comes from the caller's Spacers.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Card, RoundedCornerShape(10.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.Top
    ) { content() }
}

/**
 * Uppercases the text and widens the letter spacing to 1 sp in the secondary ink.
 */
@Composable
private fun Label(text: String) {
    Text(text.uppercase(), color = Ink2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
}

/**
 * Shows secondary figures in a 13 sp monospace font, such as the slider's end labels.
 */
@Composable
internal fun Mono(text: String) {
    Text(text, color = Ink2, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
}
