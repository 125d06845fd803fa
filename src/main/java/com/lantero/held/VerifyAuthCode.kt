/*
 * Submits the email and code to the server on the IO dispatcher. On success, it stores the
 * returned token and email in preferences and in shared state.
 */
package com.lantero.held

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VerifyAuthCode(
    private val scope: CoroutineScope,
    private val authBusy: MutableState<Boolean>,
    private val authError: MutableState<String?>,
    private val prefs: SharedPreferences,
    private val ecBase: MutableState<String>,
    private val authEmail: MutableState<String>,
    private val authCode: MutableState<String>,
    private val tubeToken: MutableState<String?>,
    private val tubeEmail: MutableState<String?>,
    private val authCodeSent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Busy and error are set before launching, so the UI reflects the request at once.
        authBusy.value = true
        authError.value = null
        scope.launch {
            try {
                // The result is destructured into a token and an email, and any exception thrown
                // here goes to the catch.
                val (tok, em) = withContext(Dispatchers.IO) {
                    TubeApi(ecBase.value.trim()).authVerify(authEmail.value.trim(), authCode.value.trim())
                }
                // Persist the session so it survives restarts
                prefs.edit().putString("tube_token", tok).putString("tube_email", em).apply()
                tubeToken.value = tok
                tubeEmail.value = em
                // Clearing the typed code and the sent flag leaves no stale code behind for a
                // later request.
                authCode.value = ""
                authCodeSent.value = false
            } catch (e: Throwable) {
                // The message may be null, which leaves the error null as well.
                authError.value = e.message
            } finally {
                // Busy is reset however the call ends.
                authBusy.value = false
            }
        }
    }
}
