/*
 * Fetches the page list off the main thread before a held deletion may be released. The release
 * dialog opens only if the list parses and the pending deletion still equals capturedJson, which
 * is then recorded as reviewed. Otherwise an error is shown and the hold stays. busy is always
 * cleared.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePages
import ch.forwardslash.android.data.parseNativePages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reviewDeleteHold(
    api: ForwardslashApi,
    capturedJson: String,
    onSessionExpired: () -> Unit,
    pendingDeleteJson: MutableState<String?>,
    pages: MutableState<NativePages?>,
    reviewedDeleteJson: MutableState<String?>,
    releaseDeleteOpen: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>

) {


    try {
        val r = withContext(Dispatchers.IO) { api.getNativePages() }
        if (r.status == 401) onSessionExpired()
        val nativePages = parseNativePages(r)
        // If the pending deletion changed during the fetch, nothing is opened for the stale
        // capture.
        if (nativePages != null && pendingDeleteJson.value == capturedJson) {
            pages.value = nativePages
            reviewedDeleteJson.value = capturedJson
            releaseDeleteOpen.value = true
        } else error.value =
            r.message ?: "Pages could not be read for review. Keep the deletion hold." }
    finally { busy.value = false }
}
