/*
 * Callable that stores each new title text into the shared state.
 */
package com.lantero.held

import androidx.compose.runtime.MutableState

class TitleChanged(private val title: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        title.value = it
    }
}
