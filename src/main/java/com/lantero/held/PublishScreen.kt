/*
 * Builds the Compose screen for publishing videos as three stacked cards: sign-in to an enclave
 * account with an emailed code, a form to pick a video, give it a title and choose who may watch,
 * and a list of videos published from this device. All screen state lives in remembered
 * MutableState holders inside PublishTab, and the action helpers take those holders and write
 * their results back into them. The token and email are kept in the "held" shared preferences, so
 * sign-in survives restarts. Publishing goes through publishTabRunPublish, which checks its
 * preconditions on the caller's thread, does the work on the IO dispatcher while busyText drives a
 * progress line, and then re-reads the catalog. The small composables at the end give the cards,
 * labels, buttons and fields one shared look.
 */
package com.lantero.held

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The palette, under the names this screen reads it by.
private val ink = Ink
private val ink2 = Ink2
private val ink3 = Ink3
private val brass = Brass
private val card = Card
private val paper = Paper
private val line = Line
private val warn = Warn
private val warnBg = WarnBg
private val teal = Teal
private val errColor = ErrColor

// Publish tab: signs in to an enclave account with an emailed code, publishes
// a picked video, and lists the videos published from this device.
@Composable
internal fun PublishTab(filesDir: File,
                        ownerSession: () -> String?,
                        deviceId: () -> String?,
                        online: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same "held" file holds the enclave base, token and email keys
    // read below.
    val prefs = remember { ctx.getSharedPreferences("held", Context.MODE_PRIVATE) }

    // getString is declared nullable, so the assertion is needed to get a String even though a
    // non-null default is passed; the fallback is used until something stores a "tube_ec" value.
    val ecBase = remember { mutableStateOf(prefs.getString("tube_ec", "https://relay.example")!!) }
    val tubeToken = remember { mutableStateOf(prefs.getString("tube_token", null)) }
    val tubeEmail = remember { mutableStateOf(prefs.getString("tube_email", null)) }
    val authEmail = remember { mutableStateOf("") }
    val authCode = remember { mutableStateOf("") }
    val authCodeSent = remember { mutableStateOf(false) }
    val authBusy = remember { mutableStateOf(false) }
    val authError = remember { mutableStateOf<String?>(null) }
    val title = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf<Uri?>(null) }
    val visibility = remember { mutableStateOf("public") }
    val busyText = remember { mutableStateOf<String?>(null) }
    val doneText = remember { mutableStateOf<String?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // The list is read once when the tab enters composition; after that only publishing and the
    // Remove action replace it.
    val catalog = remember { mutableStateOf(PublishedCatalog(filesDir).list()) }

    // GetContent hands back null when the picker is cancelled, and then the earlier pick and
    // messages are left as they were. A new pick clears the done and error texts, so a message
    // from an earlier publish does not sit beside a fresh choice.
    val pickVideo = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) { picked.value = uri; doneText.value = null; errorText.value = null } }

    Column {
        // ── authentication ──
        HeldCardPub {
            LabelPub("enclave account")
            Spacer(Modifier.height(8.dp))
            if (tubeToken.value != null) {
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(tubeEmail.value ?: "signed in",
                            color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("Your videos publish under this account.",
                            color = ink3, fontSize = 12.sp)
                    }
                    // Clears both the stored keys and the in-memory copies, so the card switches
                    // back to the email step at once and a restart does not sign the user back in.
                    // Resetting authCodeSent makes the next sign-in begin at the email field
                    // rather than the code field.
                    TextButton(onClick = {
                        prefs.edit().remove("tube_token").remove("tube_email").apply()
                        tubeToken.value = null; tubeEmail.value = null
                        authCodeSent.value = false
                    }) { Text("Sign out") }
                }
            } else {
                Text("We'll email you a six-digit code.", color = ink2, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                if (!authCodeSent.value) {
                    OutlinedTextField(
                        value = authEmail.value,
                        onValueChange = remember { { v: String -> authEmail.value = v } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("your email") },
                        singleLine = true,
                        colors = heldFieldColors()
                    )
                    Spacer(Modifier.height(10.dp))
                    // The button stays hidden until the text contains an "@". For example, "ann"
                    // shows nothing, while "ann@x" shows Send code.
                    if (authEmail.value.contains("@")) {
                        // On success RequestAuthCode switches the card to the code-entry step.
                        HeldButtonPub("Send code", !authBusy.value,
                            RequestAuthCode(scope, authBusy, authError, ecBase, authEmail, authCodeSent))
                    }
                } else {
                    Text("We emailed a code to ${authEmail.value.trim()}",
                        color = ink3, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = authCode.value,
                        onValueChange = remember { { v: String -> authCode.value = v } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("6-digit code") },
                        singleLine = true,
                        colors = heldFieldColors()
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top) {
                        // Verify appears only when the trimmed code is exactly six characters. "
                        // 123456 " qualifies, while "12345" or "1234567" does not.
                        if (authCode.value.trim().length == 6) {
                            // VerifyAuthCode keeps the token and email in prefs and in state.
                            HeldButtonPub("Verify", !authBusy.value,
                                VerifyAuthCode(scope, authBusy, authError, prefs, ecBase, authEmail,
                                    authCode, tubeToken, tubeEmail, authCodeSent))
                        }
                        // Returns to the email step without clearing authCode, so a code typed
                        // earlier is still in the field if the user comes back to this step.
                        TextButton(onClick = remember { {
                            authCodeSent.value = false; authError.value = null
                        } }) { Text("Use a different email") }
                    }
                }
                // Both auth actions share authBusy. It disables whichever button is showing and
                // drives this spinner, so a second request cannot start while one is still
                // running.
                if (authBusy.value) {
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(14.dp),
                            color = brass, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Talking to the fabric…", color = ink2, fontSize = 12.sp)
                    }
                }
                authError.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = errColor, fontSize = 12.sp)
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // ── publish ──
        HeldCardPub {
            LabelPub("Publish a video")
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = title.value,
                onValueChange = remember { { v: String -> title.value = v } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("title") },
                singleLine = true,
                colors = heldFieldColors()
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Picking is disabled while busyText is set, so the chosen video cannot change
                // while a publish is running.
                HeldButtonPub("Choose video", busyText.value == null) {
                    pickVideo.launch("video/*")
                }
                Text(if (picked.value != null) "video selected" else "",
                    color = ink3, fontSize = 12.sp)
            }
            // ── who can watch ──
            // public = open to anyone (no account); signed_in = a watcher must
            // create an account; private = signed in to the publishing account.
            Spacer(Modifier.height(12.dp))
            Text("WHO CAN WATCH", color = ink2, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair maps the wire value kept in visibility to the label on its chip. The
                // chip whose value equals the current visibility is drawn with the highlight
                // colours.
                listOf(
                    "public" to "Public",
                    "signed_in" to "Signed-in",
                    "private" to "Only me"
                ).forEach { (value, label) ->
                    val selected = visibility.value == value
                    // remember is keyed on value, so each chip keeps its own click lambda and no
                    // chip ends up setting another chip's value.
                    Text(label,
                        modifier = Modifier
                            .background(if (selected) warnBg else paper, RoundedCornerShape(7.dp))
                            .clickable(onClick = remember(value) { { visibility.value = value } })
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        color = if (selected) brass else ink2,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // The else branch covers "public" and would also cover any value outside the three
            // chips.
            Text(when (visibility.value) {
                "signed_in" -> "Viewers must sign in — a code creates their account."
                "private" -> "Only your account can see or watch it."
                else -> "Anyone can watch, no account needed."
            }, color = ink3, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(12.dp))
            // The button is hidden until a video is picked and the title has non-blank text. Once
            // shown, it is enabled only when no publish is running and online is true. Online
            // being false shows the warning below instead of enabling the button.
            if (picked.value != null && title.value.trim().isNotEmpty()) {
                HeldButtonPub("Publish — the video stays on this phone",
                    busyText.value == null && online,
                    PublishTabRunPublishAction(ownerSession, deviceId, scope, picked, tubeToken,
                        errorText, busyText, doneText, filesDir, ctx, title, ecBase, visibility, catalog))
            }
            if (!online) {
                Text("Publishing needs the agent connected to Held.",
                    color = warn, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
            busyText.value?.let {
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(15.dp),
                        color = brass, strokeWidth = 2.dp)
                    Spacer(Modifier.width(9.dp))
                    Text(it, color = ink2, fontSize = 13.sp)
                }
            }
            doneText.value?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = teal, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            errorText.value?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = errColor, fontSize = 13.sp)
            }
        }

        Spacer(Modifier.height(14.dp))

        // ── published from this device ──
        HeldCardPub {
            LabelPub("My videos")
            if (catalog.value.isEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("Nothing published from this device yet.", color = ink3, fontSize = 13.sp)
            }
            catalog.value.forEach { v ->
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(v.title, color = ink, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold)
                        // createdUnix is multiplied by 1000 because Date takes milliseconds. The
                        // chunk count is the number of entries in chunkShas.
                        Text("${fmtBytes(v.sizeBytes)} · ${v.chunkShas.size} chunks · " +
                            DateFormat.getDateTimeInstance(
                                DateFormat.SHORT, DateFormat.SHORT
                            ).format(Date(v.createdUnix * 1000)),
                            color = ink3, fontSize = 12.sp)
                    }
                    // Hands this row's video, the scope and the catalog holder to
                    // PublishTabReloadAction, which builds the row's click handler.
                    TextButton(onClick = PublishTabReloadAction(scope, filesDir, v, catalog)) { Text("Remove") }
                }
            }
        }
    }
}

/**
 * The Publish button's body: checks the pick, the sign-in and the owner session, then publishes
 * with the busy, done and error texts, and reloads the catalog.
 */
internal fun publishTabRunPublish(
    ownerSession: () -> String?,
    deviceId: () -> String?,
    scope: CoroutineScope,
    picked: MutableState<Uri?>,
    tubeToken: MutableState<String?>,
    errorText: MutableState<String?>,
    busyText: MutableState<String?>,
    doneText: MutableState<String?>,
    filesDir: File,
    ctx: Context,
    title: MutableState<String>,
    ecBase: MutableState<String>,
    visibility: MutableState<String>,
    catalog: MutableState<List<PublishedVideo>>,
) {
    // The button is only shown with a pick, so a missing uri simply returns without a message.
    val uri = picked.value ?: return
    // The checks run in order: sign-in first, then the owner session and device id. Only the first
    // failure is reported, and nothing is launched after any failure.
    val token = tubeToken.value ?: run {
        errorText.value = "Sign in to your enclave account first — your content publishes under it."
        return
    }
    val session = ownerSession()
    val dev = deviceId()
    if (session == null || dev == null) {
        errorText.value = "This device has no owner session yet — open the Storage tab once while connected."
        return
    }
    // Setting busyText before the launch disables the Publish and Choose buttons at once, and
    // clearing the other texts leaves only the progress line showing.
    busyText.value = "Starting…"; errorText.value = null; doneText.value = null
    // The coroutine runs in the composable's scope, so it is cancelled if PublishTab leaves
    // composition.
    scope.launch {
        runCatching {
            // The publishing work runs on the IO dispatcher. busyText is passed in so that work
            // can update the progress line, and the result comes back as the record whose title is
            // shown in the done message.
            val rec = withContext(Dispatchers.IO) {
                publishTabRunPublishRec(ctx, uri, token, session, dev,
                    title, ecBase, visibility, busyText)
            }
            // The catalog is re-read from disk rather than appended to, so the
            // list matches whatever publishVideo stored.
            publishTabSetCatalog(catalog, PublishedCatalog(filesDir).list())
            // Clearing the pick and the title hides the Publish button again, so the same video
            // cannot be sent twice by accident.
            picked.value = null; title.value = ""
            doneText.value = "Published \"${rec.title}\". " +
                "The video lives on this phone; viewers stream it from here."
        }.onFailure { errorText.value = it.message ?: "publishing failed" }
        // This runs after runCatching in both the success and failure cases, so the spinner always
        // goes away and the buttons are enabled again.
        busyText.value = null
    }
}

/**
 * These are thin accessors over the screen's state holders. publishTabSetCatalog is how the
 * publish coroutine replaces the shown list.
 */
internal fun publishTabGetTitle(title: MutableState<String>): String = title.value

internal fun publishTabGetEcBase(ecBase: MutableState<String>): String = ecBase.value

internal fun publishTabGetVisibility(visibility: MutableState<String>): String = visibility.value

internal fun publishTabSetBusyText(busyText: MutableState<String?>, text: String?) { busyText.value = text }

internal fun publishTabSetCatalog(catalog: MutableState<List<PublishedVideo>>, list: List<PublishedVideo>) { catalog.value = list }

internal fun publishTabSetVisibility(visibility: MutableState<String>, value: String) { visibility.value = value }

@Composable
fun HeldCardPub(content: @Composable ColumnScope.() -> Unit) {
    // The background is applied before the padding, so the 18 dp sits inside the coloured rounded
    // card rather than around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(card, RoundedCornerShape(10.dp))
            .padding(18.dp),
        content = content
    )
}

@Composable
fun LabelPub(text: String) {
    // Locale.ROOT keeps the uppercasing the same on every device, whatever language the device is
    // set to.
    Text(text.uppercase(Locale.ROOT), color = ink2, fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
}

@Composable
fun HeldButtonPub(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // All buttons on this screen go through RubberButton. The enabled flag defaults to true for
    // callers that never disable it.
    RubberButton(text, enabled, onClick)
}

@Composable
fun heldFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = ink,
    unfocusedTextColor = ink,
    cursorColor = brass,
    focusedBorderColor = brass,
    unfocusedBorderColor = line,
    focusedLabelColor = brass,
    unfocusedLabelColor = ink3
)
