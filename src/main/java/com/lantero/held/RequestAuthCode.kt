/*
 * Asks the server to send a code to the entered email off the main thread, while tracking busy and
 * error state.
 */
package com.lantero.held

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RequestAuthCode(
    private val scope: CoroutineScope,
    private val authBusy: MutableState<Boolean>,
    private val authError: MutableState<String?>,
    private val ecBase: MutableState<String>,
    private val authEmail: MutableState<String>,
    private val authCodeSent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        authBusy.value = true
        authError.value = null
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The base URL and email are trimmed, so stray spaces don't reach the request.
                    TubeApi(ecBase.value.trim()).authStart(authEmail.value.trim())
                }
                // This is set only when authStart returns without throwing.
                authCodeSent.value = true
            } catch (e: Throwable) {
                authError.value = e.message
            } finally {
                // Busy is cleared on both outcomes.
                authBusy.value = false
            }
        }
    }
}
