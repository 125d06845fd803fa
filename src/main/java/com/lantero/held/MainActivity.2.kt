package com.lantero.held

import androidx.compose.ui.graphics.Color
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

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
    val hex = dig.joinToString("") { "%02X".format(it) }
    return (hex.substring(0, 5) + "-" + hex.substring(5, 10)).uppercase(Locale.ROOT)
}

internal fun readLocal(filesDir: File): LocalState {
    val dataDir = File(filesDir, "held-data")
    val keyHex = File(dataDir, "device.key").let { if (it.isFile) it.readText().trim() else null }
    var bytes = 0L
    // A missing blobs folder counts as 0 bytes, and only direct entries are summed.
    File(dataDir, "blobs").listFiles()?.forEach { f ->
        bytes += f.length()
    }
    // Default capacity: 512 MiB.
    var cap = 512L shl 20
    var paused = false
    val js = File(dataDir, "owner-settings.json")
    // Settings that fail to parse leave the 512 MiB and unpaused defaults.
    if (js.isFile) runCatching {
        val o = JSONObject(js.readText())
        cap = o.optLong("capacity_bytes", cap)
        paused = o.optBoolean("lending_paused", false)
    }
    return LocalState(keyHex?.let { claimCode(it) }, bytes, cap, paused)
}

fun fmtBytes(n: Long): String {
    fun f(x: Double) = if (x == kotlin.math.floor(x)) "%.0f".format(x) else "%.1f".format(x)
    return when {
        n >= 1024L shl 20 -> f(n / (1024.0 * 1024.0 * 1024.0)) + " GiB"
        n >= 1024 * 1024 -> f(n / (1024.0 * 1024.0)) + " MiB"
        // Whole KiB only, so 1536 bytes shows as "1 KiB".
        n >= 1024 -> "${n / 1024} KiB"
        else -> "$n B"
    }
}

const val GiB = 1024L shl 20

fun budgetSteps(maxBytes: Long): List<Long> {
    val s = mutableListOf(256 * 1024 * 1024L, 512 * 1024 * 1024L)
    var v = 1024 * 1024 * 1024L
    // Each doubling adds v and 1.5v, so a 2 GiB max gives 256 MiB, 512 MiB, 1 GiB, 1.5 GiB and 2
    // GiB.
    while (v <= maxBytes) { s.add(v); s.add(v + v / 2); v *= 2 }
    // Below 256 MiB the filter empties the list, and 256 MiB is returned anyway.
    return s.filter { it <= maxBytes }.ifEmpty { listOf(256 * 1024 * 1024L) }
}

/**
 * Ties go to the earlier, smaller step, and an empty list gives 0.
 */
fun nearestIndex(steps: List<Long>, value: Long): Int =
    steps.indices.minByOrNull { kotlin.math.abs(steps[it] - value) } ?: 0
