/*
 * Reads the device's held-data folder into a LocalState and supplies formatting helpers and a
 * pressable Compose button. readLocal derives the claim code from the stored device key through
 * claimCode, totals blob file sizes and overlays owner settings on defaults. fmtBytes renders byte
 * counts, while budgetSteps builds a ladder of budget sizes and nearestIndex snaps a value onto
 * it. HeldButton forwards to RubberButton, whose press state drives both a spring scale and the
 * shadow depth.
 */
package com.lantero.held

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      HeldScreen(applicationContext.filesDir)
    }
  }
}

/**
 * Brass, Line and Ink3 supply the button's enabled gradient middle, disabled fill and disabled
 * text.
 */
val Paper = Color(0xFFFAF7F0)
val Card = Color.White
val Ink = Color(0xFF23201A)
val Ink2 = Color(0xFF6B6357)
val Ink3 = Color(0xFF9C9486)
val Line = Color(0xFFE5DFD2)
val Brass = Color(0xFF8A5F17)
val Teal = Color(0xFF136B5C)
val TealBg = Color(0xFFE3F0ED)
val WarnBg = Color(0xFFF6E9DD)
val Warn = Color(0xFF9A4A12)
val ErrColor = Color(0xFF8C3226)

/** Claim code = first 10 hex chars of SHA-256("held-claim-v1:" + key), upper-cased as XXXXX-XXXXX. */
fun claimCode(deviceKey: String): String {
    val dig = MessageDigest.getInstance("SHA-256")
        .digest("held-claim-v1:$deviceKey".toByteArray(Charsets.UTF_8))
    // %02X already yields upper-case pairs, two per byte, so the 64-char string easily covers the
    // 10 chars taken below.
    val hex = dig.joinToString("") { "%02X".format(it) }
    return (hex.substring(0, 5) + "-" + hex.substring(5, 10)).uppercase(Locale.ROOT)
}

internal fun readLocal(filesDir: File): LocalState {
    val dataDir = File(filesDir, "held-data")
    // A missing key file leaves keyHex null, which makes the claim null.
    val keyHex = File(dataDir, "device.key").let { if (it.isFile) it.readText().trim() else null }
    var bytes = 0L
    // listFiles returns null when blobs is absent, so usage stays 0; only direct entries are
    // summed, without descending into subfolders.
    File(dataDir, "blobs").listFiles()?.forEach { f ->
        bytes += f.length()
    }
    // Default capacity: 512 MiB.
    var cap = 512L shl 20
    var paused = false
    val js = File(dataDir, "owner-settings.json")
    // Missing keys keep the defaults, and unreadable or malformed JSON is swallowed by
    // runCatching, leaving cap at 512 MiB and paused false.
    if (js.isFile) runCatching {
        val o = JSONObject(js.readText())
        cap = o.optLong("capacity_bytes", cap)
        paused = o.optBoolean("lending_paused", false)
    }
    return LocalState(keyHex?.let { claimCode(it) }, bytes, cap, paused)
}

fun fmtBytes(n: Long): String {
    // Whole values drop the decimal, so 2 GiB prints "2 GiB" and 1.5 GiB prints "1.5 GiB".
    fun f(x: Double) = if (x == kotlin.math.floor(x)) "%.0f".format(x) else "%.1f".format(x)
    return when {
        n >= GiB -> f(n / (1024.0 * 1024.0 * 1024.0)) + " GiB"
        n >= 1024 * 1024 -> f(n / (1024.0 * 1024.0)) + " MiB"
        // Integer division truncates, so 1536 B shows as "1 KiB".
        n >= 1024 -> "${n / 1024} KiB"
        else -> "$n B"
    }
}

/**
 * 1024 shifted left 20 bits is 2^30, one GiB.
 */
const val GiB = 1024L shl 20

fun budgetSteps(maxBytes: Long): List<Long> {
    val s = mutableListOf(256 * 1024 * 1024L, 512 * 1024 * 1024L)
    var v = GiB
    // Each pass adds a power-of-two GiB and the midpoint 1.5 times it; for maxBytes = 3 GiB the
    // list becomes 256 MiB, 512 MiB, 1, 1.5, 2, 3 GiB.
    while (v <= maxBytes) { s.add(v); s.add(v + v / 2); v *= 2 }
    // The filter drops overshoots such as 1.5 GiB when maxBytes is 1 GiB, and below 256 MiB the
    // result falls back to 256 MiB alone, so it is never empty.
    return s.filter { it <= maxBytes }.ifEmpty { listOf(256 * 1024 * 1024L) }
}

/**
 * Ties go to the lower index because minByOrNull keeps the first minimum, and an empty list yields
 * 0; with steps 256 MiB, 512 MiB, 1 GiB and value 700 MiB, index 1 wins (188 MiB off versus 324
 * MiB).
 */
fun nearestIndex(steps: List<Long>, value: Long): Int =
    steps.indices.minByOrNull { kotlin.math.abs(steps[it] - value) } ?: 0

@Composable
internal fun HeldButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    RubberButton(text, enabled, onClick)
}

// Dome button: gradient fill + 1dp highlight stroke; shrinks with a springy scale while pressed.
@Composable
fun RubberButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The same source feeds the press state here and the clickable below, so taps drive the scale
    // and shadow.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // Damping 0.45 lets the scale overshoot and bounce before settling at 0.92 or 1.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.92f else 1f, label = "rubber",
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 1500f),
    )
    val fill = Brush.verticalGradient(listOf(Color(0xFFC99A3C), Brass, Color(0xFF5E4400)))
    Box(
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            // lift for idle, lower shadow for press
            .shadow(if (pressed) 1.dp else 4.dp, RoundedCornerShape(50), clip = false)
            .clip(RoundedCornerShape(50))
            .background(if (enabled) fill else Brush.verticalGradient(listOf(Line, Line)))
            // 1dp white highlight stroke fading out towards the bottom
            .border(
                1.dp, Brush.verticalGradient(
                    listOf(Color(0x8CFFFFFF), Color(0x14FFFFFF), Color(0x00000000))
                ), RoundedCornerShape(50)
            )
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text, color = if (enabled) Color(0xFFFFF8EC) else Ink3, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
