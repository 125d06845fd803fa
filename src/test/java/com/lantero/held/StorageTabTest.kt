/*
 * Checks the Storage tab against the server. It covers the figures from /auth/status, the fallback
 * to local figures when the hub can't be reached, the placeholder before a device key exists, and
 * applying a budget. It also covers a refused apply and its retry, the lending switch, and
 * claiming again after sessions are dropped. Most tests register a device under the record's claim
 * code, then assert on the Device fields the server changes.
 */
package com.lantero.held

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StandInServer

class StorageTabTest : AppTest() {
    /**
     * Finds the budget slider by its SetProgress action; the tab is expected to have only one.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    @Test
    fun statusShowsTheHubsFiguresAndTheClaimCode() {
        val code = record(1000, 24)
        server.device(code, usedBytes = 3L shl 20, capacityBytes = 1L shl 30)
        launch()
        // When connected, the hub's 3 MiB is shown, not the local 1024 bytes of blobs.
        waitFor("3 MiB of 1 GiB in use")
        rule.onNodeWithText("Connected").assertExists()
        rule.onNodeWithText(code).assertExists()
        rule.onNodeWithText("These are this device's own numbers", substring = true).assertDoesNotExist()
    }

    @Test
    fun unreachableHubShowsTheLocalFiguresAndTheOfflineNote() {
        record(1000, 24)
        // A server that is started and then closed leaves a URL that refuses connections; only
        // hub_base is pointed at it.
        val closed = StandInServer().apply { close() }
        prefs().edit().putString("hub_base", closed.url).commit()
        launch()
        waitFor("These are this device's own numbers", substring = true)
        rule.onNodeWithText("Not connected").assertExists()
        // The local figures come from the disk: two blobs of 1000 and 24 bytes make 1 KiB, against
        // the default 512 MiB budget.
        rule.onNodeWithText("1 KiB of 512 MiB in use").assertExists()
    }

    @Test
    fun claimCodeWaitsForTheDeviceKey() {
        launch()
        // No device.key has been written, so there is no claim code yet.
        rule.onNodeWithText("starting…").assertExists()
    }

    @Test
    fun applySendsTheBudgetAndTheScreenFollows() {
        val device = server.device(record(), usedBytes = 3L shl 20, capacityBytes = 1L shl 30)
        launch()
        waitFor("3 MiB of 1 GiB in use")
        // Progress 0 selects the lowest step, 256 MiB, which the server then stores as 256 shl 20.
        rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        rule.onNodeWithText("Apply").performClick()
        waitFor("3 MiB of 256 MiB in use")
        assertEquals(256L shl 20, device.capacityBytes)
    }

    @Test
    fun refusedApplyShowsTheErrorAndRetryClearsIt() {
        val device = server.device(record(), usedBytes = 3L shl 20, capacityBytes = 1L shl 30)
        launch()
        waitFor("3 MiB of 1 GiB in use")
        rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        // Dropping the sessions makes the alloc call answer 401, so setCapacity gives its error
        // and the stored capacity stays at 1 GiB.
        server.dropSessions()
        rule.onNodeWithText("Apply").performClick()
        waitFor("Could not change the budget.")
        assertEquals(1L shl 30, device.capacityBytes)
        rule.onNodeWithText("Retry").performScrollTo().performClick()
        rule.onNodeWithText("Could not change the budget.").assertDoesNotExist()
    }

    @Test
    fun switchPausesAndResumesLending() {
        val device = server.device(record(), usedBytes = 0, capacityBytes = 1L shl 30)
        launch()
        waitFor("Connected")
        // The first click turns lending off, which setLending sends as paused=true.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        waitFor("paused")
        assertTrue(device.paused)
        rule.onNode(isToggleable()).performScrollTo().performClick()
        waitFor("Accepting new data within the budget.")
        rule.onNodeWithText("paused").assertDoesNotExist()
        assertFalse(device.paused)
    }

    @Test
    fun droppedSessionIsClaimedAgainOnTheNextPoll() {
        val device = server.device(record(), usedBytes = 3L shl 20, capacityBytes = 1L shl 30)
        launch()
        waitFor("3 MiB of 1 GiB in use")
        server.dropSessions()
        device.usedBytes = 5L shl 20
        // Moves the Compose clock 10 seconds ahead so the next poll runs; with the sessions gone,
        // the new 5 MiB figure can only arrive through a fresh claim.
        rule.mainClock.advanceTimeBy(10_000)
        waitFor("5 MiB of 1 GiB in use")
        rule.onNodeWithText("Connected").assertExists()
    }
}
