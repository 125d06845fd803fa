/*
 * Returns the flow to the email step by clearing the code-sent flag and any error.
 */
package com.lantero.held

import androidx.compose.runtime.MutableState

class ResetAuthState(
    private val authCodeSent: MutableState<Boolean>,
    private val authError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        authCodeSent.value = false
        authError.value = null
    }
}
