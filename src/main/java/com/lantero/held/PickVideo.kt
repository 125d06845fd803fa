package com.lantero.held

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

class PickVideo(private val pickVideo: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
    override fun invoke() {
        // Accepts any video MIME type; the launcher's callback receives a nullable Uri.
        pickVideo.launch("video/*")
    }
}
