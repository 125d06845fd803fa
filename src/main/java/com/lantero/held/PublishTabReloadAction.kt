/*
 * Deletes one published item off the main thread, then rereads the catalog from disk into the list
 * state.
 */
package com.lantero.held

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PublishTabReloadAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val filesDir: java.io.File,
    private val v: PublishedVideo,
    private val catalogDelegate: androidx.compose.runtime.MutableState<List<PublishedVideo>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            withContext(Dispatchers.IO) {
                deletePublished(filesDir, v)
            }
            // This runs after the IO block returns, so the reread list no longer contains the
            // deleted entry.
            publishTabSetCatalog(catalogDelegate, PublishedCatalog(filesDir).list())
        }
    }
}
