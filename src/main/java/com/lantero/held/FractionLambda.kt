package com.lantero.held

/**
 * Supplies a fixed fill fraction to a progress bar.
 */
internal class FractionLambda(val frac: Float) : () -> Float {
    /**
     * Returns the same value on every call; nothing here clamps it to 0..1.
     */
    override fun invoke(): Float = frac
}
