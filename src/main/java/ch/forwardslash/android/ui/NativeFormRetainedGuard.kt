/*
 * Captures a write guard for the presentation from the API, then authorizes retained forms on
 * Dispatchers.IO, using that guard as the currency check.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeFormWorkspace
import ch.forwardslash.android.data.NativePagePresentation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun nativeFormRetainedGuard(
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    forms: NativeFormWorkspace,
) {
    // The guard is taken on the calling context, before the switch to IO.
    val guard = api.captureNativePageWriteGuard(presentation)
    withContext(Dispatchers.IO) {
        nativeFormRetainedAuthorize(forms, presentation, guard)
    }
}
