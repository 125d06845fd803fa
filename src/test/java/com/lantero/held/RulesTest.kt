/*
 * Plain JUnit checks of helpers that need no activity: readLocal's fallbacks, the form of
 * claimCode, budget steps and nearest index, fmtBytes units, and PublishedCatalog's replacement
 * and malformed-file handling. JUnit 4 makes a new instance for each test, so each test gets its
 * own temp directory.
 */
package com.lantero.held

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on, where they can break. */
class RulesTest {
    private val mib = 1L shl 20
    private val dir: File = Files.createTempDirectory("held").toFile()

    @Test
    fun readLocalFallsBackToItsDefaults() {
        // With no held-data at all there is no claim code, 0 bytes in use, a 512 MiB budget and
        // lending not paused.
        assertEquals(LocalState(null, 0, 512 * mib, false), readLocal(dir))
        File(dir, "held-data/blobs").mkdirs()
        File(dir, "held-data/blobs/a").writeBytes(ByteArray(700))
        // Unparseable settings fall back to the defaults, while the 700-byte blob still counts as
        // used.
        File(dir, "held-data/owner-settings.json").writeText("{not json")
        assertEquals(LocalState(null, 700, 512 * mib, false), readLocal(dir))
        File(dir, "held-data/owner-settings.json").writeText("""{"capacity_bytes": 1073741824, "lending_paused": true}""")
        // The trailing newline does not change the code, which equals claimCode("abc"); 1073741824
        // bytes is 1024 MiB.
        File(dir, "held-data/device.key").writeText("abc\n")
        assertEquals(LocalState(claimCode("abc"), 700, 1024 * mib, true), readLocal(dir))
    }

    @Test
    fun claimCodeIsTenUpperHexDigitsInTwoGroups() {
        assertTrue(Regex("[0-9A-F]{5}-[0-9A-F]{5}").matches(claimCode("abc")))
        assertEquals(claimCode("abc"), claimCode("abc"))
        assertNotEquals(claimCode("abc"), claimCode("abd"))
    }

    @Test
    fun budgetStepsAndNearestIndex() {
        // At 2048 MiB the steps are 256, 512, then every 512 MiB up to the maximum; at 100 MiB
        // only the 256 MiB step remains.
        assertEquals(listOf(256 * mib, 512 * mib, 1024 * mib, 1536 * mib, 2048 * mib), budgetSteps(2048 * mib))
        assertEquals(listOf(256 * mib), budgetSteps(100 * mib))
        assertEquals(1, nearestIndex(listOf(256 * mib, 512 * mib, 1024 * mib), 600 * mib))
        // 200 lies equally far from 100 and 300, and the tie goes to the first index; an empty
        // list gives 0.
        assertEquals(0, nearestIndex(listOf(100L, 300L), 200L))
        assertEquals(0, nearestIndex(emptyList(), 5))
    }

    @Test
    fun fmtBytesUnits() {
        assertEquals("512 B", fmtBytes(512))
        // 1536 bytes shows as 1 KiB, while 1.5 MiB keeps its decimal.
        assertEquals("1 KiB", fmtBytes(1536))
        assertEquals("1.5 MiB", fmtBytes(3 * mib / 2))
        assertEquals("2 GiB", fmtBytes(2048 * mib))
    }

    @Test
    fun catalogReplacesTheSameContentAndReadsAMalformedFileAsEmpty() {
        val v = PublishedVideo("a", "sha", listOf("c"), null, 1, 0, "v-1", 1)
        // The second add has the same content, so it replaces the first entry instead of adding
        // one.
        PublishedCatalog(dir).apply { add(v); add(v.copy(title = "b")) }
        assertEquals(listOf(v.copy(title = "b")), PublishedCatalog(dir).list())
        // Truncated JSON is read as an empty catalog rather than throwing.
        File(dir, "published.json").writeText("[{\"title\": 1")
        assertEquals(emptyList<PublishedVideo>(), PublishedCatalog(dir).list())
    }
}
