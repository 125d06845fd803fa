/*
 * Keeps published items as a JSON array under filesDir and supports listing, adding and removing
 * them. Every change rereads the whole list, edits it and rewrites the file through a temporary
 * file. deletePublished pairs a catalog removal with deleting that entry's chunk and thumbnail
 * blobs.
 */
package com.lantero.held

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/** Persisted list of items this phone published, at `filesDir/published.json`. */
class PublishedCatalog(private val filesDir: File) {
  private val file = File(filesDir, "published.json")

  fun list(): List<PublishedVideo> {
    if (!file.isFile) return emptyList()
    // A parse error or a missing required key in any entry returns an empty list instead of
    // throwing, so one bad entry hides all the others.
    return runCatching {
      val arr = JSONArray(file.readText())
      (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        PublishedVideo(
          title = o.getString("title"),
          contentSha = o.getString("content_sha"),
          chunkShas = (0 until o.getJSONArray("chunk_shas").length()).map { o.getJSONArray("chunk_shas").getString(it) },
          thumbSha = o.optString("thumb_sha").ifEmpty { null },
          sizeBytes = o.getLong("size_bytes"),
          durationSecs = o.optInt("duration_secs"),
          contentId = o.getString("content_id"),
          createdUnix = o.getLong("created_unix"),
        )
      }.sortedByDescending { it.createdUnix }   // newest first
    }.getOrElse { emptyList() }
  }

  /**
   * Any entry with the same contentSha is dropped before appending, so adding an item again
   * replaces it rather than duplicating it.
   */
  fun add(v: PublishedVideo) = save(list().filterNot { it.contentSha == v.contentSha } + v)

  /** Drop an item from the list; only the entry is forgotten here. */
  fun remove(contentSha: String) = save(list().filterNot { it.contentSha == contentSha })

  private fun save(items: List<PublishedVideo>) {
    val arr = JSONArray()
    items.forEach { v ->
      arr.put(JSONObject().apply {
        put("title", v.title)
        put("content_sha", v.contentSha)
        put("chunk_shas", JSONArray(v.chunkShas))
        v.thumbSha?.let { put("thumb_sha", it) }
        put("size_bytes", v.sizeBytes)
        put("duration_secs", v.durationSecs)
        put("content_id", v.contentId)
        put("created_unix", v.createdUnix)
      })
    }
    // The array is written to a separate file first, so a partly written array never overwrites
    // published.json directly.
    val tmp = File(filesDir, "published.json.tmp")
    tmp.writeText(arr.toString(2))
    tmp.renameTo(file)
  }
}

/** Forgets a published item and deletes what publishing stored for it in held-data/blobs. */
fun deletePublished(filesDir: File, v: PublishedVideo) {
  PublishedCatalog(filesDir).remove(v.contentSha)
  val blobs = File(filesDir, "held-data/blobs")
  (v.chunkShas + listOfNotNull(v.thumbSha)).forEach { File(blobs, it).delete() }
}
