/*
 * Wraps the publish flow as a no-argument callback. It holds the lambdas, scope, context and
 * Compose states it was built with, and forwards all of them, in the same order, to
 * publishTabRunPublish on each call. Session and device are given as functions, so building the
 * action does not read them.
 */
package com.lantero.held

internal class PublishTabRunPublishAction(
    private val ownerSession: () -> String?,
    private val deviceId: () -> String?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val pickedDelegate: androidx.compose.runtime.MutableState<android.net.Uri?>,
    private val tubeTokenDelegate: androidx.compose.runtime.MutableState<String?>,
    private val errorTextDelegate: androidx.compose.runtime.MutableState<String?>,
    private val busyTextDelegate: androidx.compose.runtime.MutableState<String?>,
    private val doneTextDelegate: androidx.compose.runtime.MutableState<String?>,
    private val filesDir: java.io.File,
    private val ctx: android.content.Context,
    private val titleDelegate: androidx.compose.runtime.MutableState<String>,
    private val ecBaseDelegate: androidx.compose.runtime.MutableState<String>,
    private val visibilityDelegate: androidx.compose.runtime.MutableState<String>,
    private val catalogDelegate: androidx.compose.runtime.MutableState<List<PublishedVideo>>,
) : () -> Unit {
    /**
     * The action has no logic of its own, so any change to publishTabRunPublish's parameter list
     * must be made here too.
     */
    override fun invoke() = publishTabRunPublish(
        ownerSession,
        deviceId,
        scope,
        pickedDelegate,
        tubeTokenDelegate,
        errorTextDelegate,
        busyTextDelegate,
        doneTextDelegate,
        filesDir,
        ctx,
        titleDelegate,
        ecBaseDelegate,
        visibilityDelegate,
        catalogDelegate,
    )
}
