/*
 * Callback that sets the visibility state to the fixed value it was built with.
 */
package com.lantero.held

internal class PublishTabVisibilityAction(
    private val v: String,
    private val visibilityDelegate: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() = publishTabSetVisibility(visibilityDelegate, v)
}
