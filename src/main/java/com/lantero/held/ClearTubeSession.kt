/*
 * Ends the saved session by removing both keys from preferences, then nulling the in-memory token
 * and email and clearing the code-sent flag.
 */
package com.lantero.held

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

class ClearTubeSession(
    private val prefs: SharedPreferences,
    private val tubeToken: MutableState<String?>,
    private val tubeEmail: MutableState<String?>,
    private val authCodeSent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        prefs.edit().remove("tube_token").remove("tube_email").apply()
        tubeToken.value = null
        tubeEmail.value = null
        authCodeSent.value = false
    }
}
