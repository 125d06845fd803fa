package com.lantero.held

import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

/**
 * Storage slider: snap the dragged value to the nearest detent index and store it
 * as the pending index.
 */
internal class DetentSnapCallback(
    val detents: List<Long>,
    val pendingIdx: MutableState<Int>,
) : (Float) -> Unit {
    /**
     * 2.6 rounds to 3, clamped to 0..size-1; empty detents make coerceIn throw.
     */
    override fun invoke(v: Float) { pendingIdx.value = v.roundToInt().coerceIn(0, detents.size - 1) }
}
