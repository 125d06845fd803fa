/*
 * Stores a picked video on the phone as fixed-size chunks named by their SHA-256. It then sends
 * only the list of hashes to the edge cache and records the result in the local catalog.
 * publishVideo runs everything on Dispatchers.IO in four steps: it reads the content URI into a
 * CHUNK_BYTES buffer and writes each chunk to held-data/blobs, feeding a digest of the whole file
 * as it goes; it reads the duration and a JPEG thumbnail; it posts the bundle through
 * TubeApi.publish; and only after that answer does it add a PublishedVideo to PublishedCatalog.
 */
package com.lantero.held

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Receives each step of a publish as a line for the progress text. */
fun interface PublishProgress {
    /**
     * Called from publishVideo while it is on Dispatchers.IO, so an implementation that touches
     * the UI must move to the main thread itself.
     */
    fun step(text: String)
}

/** Chunk size of the on-phone blob store. */
const val CHUNK_BYTES = 1 shl 20

/**
 * Hashes only the first len bytes, so a partly filled last buffer is hashed without the stale
 * bytes left over from the previous chunk.
 */
private fun sha256(bytes: ByteArray, len: Int = bytes.size): String =
    MessageDigest.getInstance("SHA-256").apply { update(bytes, 0, len) }.digest()
        .joinToString("", transform = HexByteFormatter)

/**
 * Publishes a picked video that stays on this phone: its chunks are hashed and stored in the
 * agent's blob store (held-data/blobs, named by hash), the edge cache gets only the bundle of
 * hashes, and the record is added to the catalog.
 */
suspend fun publishVideo(
    ctx: Context,
    uri: Uri,
    title: String,
    ecBase: String,
    tubeToken: String,
    session: String,
    deviceId: String,
    visibility: String,
    progress: PublishProgress,
): PublishedVideo = withContext(Dispatchers.IO) {
    val blobs = File(ctx.filesDir, "held-data/blobs").apply { mkdirs() }
    // This digest sees every byte in read order, so content_sha equals the SHA-256 of the whole
    // file; PublishTabTest checks this against hex(video).
    val whole = MessageDigest.getInstance("SHA-256")
    val chunkShas = mutableListOf<String>()
    var size = 0L
    progress.step("Reading the video…")
    // openInputStream can return null, and that case is turned into PublishException before
    // anything is written.
    val input = ctx.contentResolver.openInputStream(uri) ?: throw PublishException("the video could not be read")
    input.use {
        // One buffer is reused for every chunk; this works because each chunk is hashed, written
        // and added to the whole digest before the next read overwrites it.
        val buf = ByteArray(CHUNK_BYTES)
        while (true) {
            var n = 0
            // A single read may return fewer bytes than asked, so this loop fills the buffer until
            // it is full or the stream ends; every chunk but the last is then exactly CHUNK_BYTES,
            // e.g. 2 MiB + 1000 bytes gives chunks of 1048576, 1048576 and 1000.
            while (n < buf.size) {
                val r = it.read(buf, n, buf.size - n)
                if (r < 0) break
                n += r
            }
            // Zero bytes means the stream ended exactly on a chunk boundary, or was empty, so no
            // empty chunk is stored.
            if (n == 0) break
            val sha = sha256(buf, n)
            File(blobs, sha).outputStream().use { o -> o.write(buf, 0, n) }
            whole.update(buf, 0, n)
            chunkShas += sha
            size += n
            progress.step("Stored ${chunkShas.size} chunks, ${fmtBytes(size)}…")
            // A short fill means the end of the stream was reached, so the loop stops without
            // another read.
            if (n < buf.size) break
        }
    }
    // An empty stream stores no blobs and fails here, before any network call.
    if (size == 0L) throw PublishException("the video is empty")

    progress.step("Reading duration and thumbnail…")
    var duration = 0
    var thumbSha: String? = null
    // A metadata failure is swallowed, and the publish goes on with duration 0 and no thumbnail.
    runCatching {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(ctx, uri)
            // The metadata is in milliseconds and is divided down to whole seconds, e.g. 42900
            // gives 42; a missing or non-numeric value gives 0.
            duration = ((mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000).toInt()
            mmr.frameAtTime?.let { frame ->
                val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
                thumbSha = sha256(jpeg).also { File(blobs, it).writeBytes(jpeg) }
            }
        } finally {
            mmr.release()
        }
    }

    progress.step("Publishing…")
    val contentSha = whole.digest().joinToString("", transform = HexByteFormatter)
    // thumb_sha is added only when a frame was saved; answer must carry content_id, or getString
    // throws and nothing reaches the catalog.
    val answer = TubeApi(ecBase).publish(tubeToken, session, JSONObject().apply {
        put("title", title)
        put("visibility", visibility)
        put("device_id", deviceId)
        put("content_sha", contentSha)
        put("chunk_shas", JSONArray(chunkShas))
        put("size_bytes", size)
        put("duration_secs", duration)
        thumbSha?.let { put("thumb_sha", it) }
    })
    val v = PublishedVideo(
        title = title,
        contentSha = contentSha,
        chunkShas = chunkShas,
        thumbSha = thumbSha,
        sizeBytes = size,
        durationSecs = duration,
        contentId = answer.getString("content_id"),
        createdUnix = System.currentTimeMillis() / 1000,
    )
    PublishedCatalog(ctx.filesDir).add(v)
    v
}
