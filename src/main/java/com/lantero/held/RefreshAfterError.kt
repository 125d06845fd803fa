/*
 * Retry action that clears the shown error, then calls refresh with the held scope and state.
 */
package com.lantero.held

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * "Try again": clear error, then refresh.
 */
internal class RefreshAfterError(
    val error: MutableState<String?>,
    val scope: CoroutineScope,
    val filesDir: File,
    val api: OwnerApi,
    val local: MutableState<LocalState>,
    val online: MutableState<Boolean>,
    val live: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // The old message is removed before refresh starts, because refresh is not handed the
        // error holder.
        error.value = null
        refresh(scope, filesDir, api, local, online, live)
    }
}
