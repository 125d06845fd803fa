/*
 * Callable that stores each new auth-code text into the shared state.
 */
package com.lantero.held

import androidx.compose.runtime.MutableState

class AuthCodeChanged(private val authCode: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        authCode.value = it
    }
}
