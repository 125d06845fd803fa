/*
 * Drives the Publish tab: signing in by an emailed code, keeping the sign-in across a restart,
 * refusing a wrong code, signing out, and publishing a picked file. The sign-in tests read the
 * code from the server's mailbox for the email. The publish tests instead sign in directly through
 * TubeApi and store the token under tube_token before launch. pickAndPublish answers the app's
 * video picker through Robolectric's shadow activity with a file URI in the cache directory.
 */
package com.lantero.held

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PublishTabTest : AppTest() {
    private val email = "ada@example.org"

    private fun openPublish() {
        launch()
        rule.onNodeWithText("Publish").performClick()
    }

    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    private fun sendCode() {
        type("your email", email)
        rule.onNodeWithText("Send code").performClick()
        waitFor("6-digit code")
    }

    /**
     * Lowercase hex of the SHA-256, the form the chunk and content hashes in the bundle are
     * compared in.
     */
    private fun hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    @Test
    fun signInByEmailedCodeSurvivesARestart() {
        openPublish()
        // Text without an @ must not offer Send code; the second input adds the rest of the
        // address.
        type("your email", "ada")
        rule.onNodeWithText("Send code").assertDoesNotExist()
        type("your email", "@example.org")
        rule.onNodeWithText("Send code").performClick()
        waitFor("6-digit code")
        type("6-digit code", server.mailbox(email)!!)
        rule.onNodeWithText("Verify").performClick()
        waitFor(email)
        // After recreate, the signed-in state shown can only come from what was saved, which the
        // tube_token check confirms.
        scenario.recreate()
        rule.onNodeWithText("Publish").performClick()
        waitFor("Sign out")
        rule.onNodeWithText(email).assertExists()
        assertTrue(prefs().getString("tube_token", null)!!.isNotEmpty())
    }

    @Test
    fun wrongCodeShowsTheErrorAndKeepsTheCodeStep() {
        openPublish()
        sendCode()
        // Chooses a code that is never the mailed one, so the verify is always refused.
        type("6-digit code", if (server.mailbox(email) == "000000") "111111" else "000000")
        rule.onNodeWithText("Verify").performClick()
        // The text joins the refusal's what and why from the server's error object.
        waitFor("wrong code — ask for a new code and try again")
        rule.onNodeWithText("Use a different email").assertExists()
        assertEquals(null, prefs().getString("tube_token", null))
    }

    @Test
    fun signOutReturnsToTheEmailStep() {
        // A stored token and email make the tab open signed in.
        prefs().edit().putString("tube_token", "t-1").putString("tube_email", email).commit()
        openPublish()
        rule.onNodeWithText("Sign out").performClick()
        rule.onNodeWithText("your email").assertExists()
        // Signing out removes the key rather than storing an empty value.
        assertFalse(prefs().contains("tube_token"))
    }

    private fun pickAndPublish(video: ByteArray) {
        val file = File(ctx.cacheDir, "clip.mp4").apply { writeBytes(video) }
        type("title", "Harbour at dawn")
        rule.onNodeWithText("Choose video").performScrollTo().performClick()
        scenario.onActivity {
            // This is the intent the app started for the picker; the test checks its MIME type and
            // returns the file's URI as RESULT_OK.
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals("video/*", started.intent.type)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // "Only me" is expected to be sent as the visibility "private".
        rule.onNodeWithText("Only me").performScrollTo().performClick()
        rule.onNodeWithText("Publish — the video stays on this phone").performScrollTo().performClick()
    }

    @Test
    fun publishKeepsTheChunksHereAndSendsTheBundle() {
        // The device is registered under the record's claim code so the app can claim an owner
        // session; the publish call needs both that session and the tube token.
        server.device(record(), usedBytes = 0, capacityBytes = 1L shl 30)
        val tube = TubeApi(server.url).apply { authStart(email) }
        prefs().edit().putString("tube_token", tube.authVerify(email, server.mailbox(email)!!).first).commit()
        openPublish()
        // Waits until the notice that publishing needs the agent is gone before picking a file.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Publishing needs the agent", substring = true)).fetchSemanticsNodes().isEmpty() }
        // 2 MiB + 1000 bytes with a position-dependent pattern, so the three chunks hold different
        // bytes and get different hashes.
        val video = ByteArray(CHUNK_BYTES * 2 + 1000) { (it * 31 % 251).toByte() }
        pickAndPublish(video)
        waitFor("Published \"Harbour at dawn\".", substring = true)
        val bundle = server.published.single()
        // The expected ranges mirror the chunking loop: two full chunks and a 1000-byte tail.
        val chunks = listOf(0 until CHUNK_BYTES, CHUNK_BYTES until 2 * CHUNK_BYTES, 2 * CHUNK_BYTES until video.size)
            .map { hex(video.sliceArray(it)) }
        assertEquals(chunks, (0 until 3).map { bundle.getJSONArray("chunk_shas").getString(it) })
        assertEquals(hex(video), bundle.getString("content_sha"))
        assertEquals("private", bundle.getString("visibility"))
        chunks.forEach { assertTrue(File(ctx.filesDir, "held-data/blobs/$it").isFile) }
        rule.onNodeWithText("Harbour at dawn").assertExists()
        rule.onNodeWithText("2.0 MiB · 3 chunks", substring = true).assertExists()
    }

    @Test
    fun publishWhileSignedOutAsksForTheSignInAndSendsNothing() {
        server.device(record(), usedBytes = 0, capacityBytes = 1L shl 30)
        openPublish()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Publishing needs the agent", substring = true)).fetchSemanticsNodes().isEmpty() }
        pickAndPublish(ByteArray(1000))
        rule.onNodeWithText("Sign in to your enclave account first", substring = true).assertExists()
        // Signed out, the publish must stop in the app, so the server records no bundle.
        assertTrue(server.published.isEmpty())
    }
}
