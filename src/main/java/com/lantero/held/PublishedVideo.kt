package com.lantero.held

/**
 * Data class equality compares every field, including the order of chunkShas.
 */
data class PublishedVideo(
    val title: String,
    val contentSha: String,
    val chunkShas: List<String>,
    val thumbSha: String?,
    val sizeBytes: Long,
    val durationSecs: Int,
    val contentId: String,
    val createdUnix: Long,
)
