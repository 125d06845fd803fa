/*
 * Callable that stores each new email text into the shared state.
 */
package com.lantero.held

import androidx.compose.runtime.MutableState

class AuthEmailChanged(private val authEmail: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        authEmail.value = it
    }
}
