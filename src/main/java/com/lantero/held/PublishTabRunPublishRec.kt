/*
 * Publishes the item at uri through publishVideo and returns the resulting PublishedVideo. The
 * trimmed title, the trimmed base and the visibility are read from Compose state when the function
 * is called.
 */
package com.lantero.held

internal suspend fun publishTabRunPublishRec(
    ctx: android.content.Context,
    uri: android.net.Uri,
    tok: String,
    session: String,
    device: String,
    titleDelegate: androidx.compose.runtime.MutableState<String>,
    ecBaseDelegate: androidx.compose.runtime.MutableState<String>,
    visibilityDelegate: androidx.compose.runtime.MutableState<String>,
    busyTextDelegate: androidx.compose.runtime.MutableState<String?>,
): PublishedVideo = publishVideo(
    ctx,
    uri,
    publishTabGetTitle(titleDelegate).trim(),
    publishTabGetEcBase(ecBaseDelegate).trim(),
    tok,
    session,
    device,
    publishTabGetVisibility(visibilityDelegate),
    object : PublishProgress {
        // Each progress text overwrites the busy text state, so only the latest step is shown.
        override fun step(text: String) {
            publishTabSetBusyText(busyTextDelegate, text)
        }
    },
)
