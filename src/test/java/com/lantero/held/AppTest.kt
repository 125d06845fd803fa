/*
 * Base for the UI tests. Before each test it starts a StandInServer and writes its URL to the
 * "held" preferences hub_base and tube_ec, so MainActivity talks to it. record leaves device.key
 * and blob files the way the on-phone agent does, and returns claimCode of the key. A test passes
 * that code to server.device so the app's claim succeeds, and calls launch only after the disk and
 * server state are set.
 */
package com.lantero.held

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** Starts MainActivity under Robolectric against the stand-in server, with a device record on disk. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    lateinit var server: StandInServer
    lateinit var ctx: Context
    lateinit var scenario: ActivityScenario<MainActivity>
    val key = "5f2b9c0e7a41d3886e0c1b2a3f4d5e6f"

    @Before
    fun setUp() {
        server = StandInServer()
        ctx = ApplicationProvider.getApplicationContext()
        // commit writes synchronously, so the URLs are in place before any test launches the
        // activity.
        prefs().edit().putString("hub_base", server.url).putString("tube_ec", server.url).commit()
    }

    @After
    fun tearDown() {
        // Some tests never call launch, so the scenario is closed only when one was started.
        if (::scenario.isInitialized) scenario.close()
        server.close()
    }

    fun prefs() = ctx.getSharedPreferences("held", 0)

    /** The on-phone agent's record: device.key and [blobs] files of the given sizes. */
    fun record(vararg blobs: Int): String {
        val data = File(ctx.filesDir, "held-data").apply { mkdirs() }
        File(data, "device.key").writeText(key)
        // Blobs are zero-filled files named b0, b1 and so on; only their sizes are used.
        blobs.forEachIndexed { i, n -> File(data, "blobs").apply { mkdirs() }.resolve("b$i").writeBytes(ByteArray(n)) }
        return claimCode(key)
    }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /**
     * Fails the test if no node with this text appears within 10 seconds.
     */
    fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}
