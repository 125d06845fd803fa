/*
 * Checks the Publish tab's list of published videos. It puts two catalog entries and their blob
 * files on disk before launch, then checks that they show newest first. It then removes the older
 * one and checks that this drops it from the catalog file and deletes its chunk and thumbnail
 * blobs, while the other video's blobs stay.
 */
package com.lantero.held

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MyVideosTest : AppTest() {
    /**
     * Both videos get two chunk names and a thumbnail name derived from sha, 3 MiB and 42 seconds,
     * so each row shows "3 MiB · 2 chunks · ".
     */
    private fun video(title: String, sha: String, created: Long) =
        PublishedVideo(title, sha, listOf("$sha-c0", "$sha-c1"), "$sha-t", 3L shl 20, 42, "v-$sha", created)

    @Test
    fun listsNewestFirstAndRemoveForgetsOneWithItsBlobs() {
        val old = video("Old harbour", "aa", 1_700_000_000)
        val new = video("New harbour", "bb", 1_760_000_000)
        // Each blob file holds its own name; the test only checks whether the files exist.
        val blobs = File(ctx.filesDir, "held-data/blobs").apply { mkdirs() }
        (old.chunkShas + old.thumbSha!! + new.chunkShas + new.thumbSha!!).forEach { File(blobs, it).writeText(it) }
        // old is added first, so the asserted order is the reverse of insertion order.
        PublishedCatalog(ctx.filesDir).apply { add(old); add(new) }
        launch()
        rule.onNodeWithText("Publish").performClick()
        val titles = rule.onAllNodes(hasText("harbour", substring = true)).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        assertEquals(listOf("New harbour", "Old harbour"), titles)
        rule.onAllNodesWithText("3 MiB · 2 chunks · ", substring = true).assertCountEquals(2)
        // With newest first, the second Remove button belongs to Old harbour.
        rule.onAllNodesWithText("Remove")[1].performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Old harbour")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("New harbour").assertExists()
        assertEquals(listOf(new), PublishedCatalog(ctx.filesDir).list())
        old.chunkShas.forEach { assertFalse(File(blobs, it).exists()) }
        assertFalse(File(blobs, old.thumbSha).exists())
        assertTrue(File(blobs, new.thumbSha).exists())
    }
}
