/*
 * Refreshes either the page list or the selected page's detail, depending on whether a page id is
 * selected, and writes the result into shared Compose state holders. Each call stamps a fresh read
 * token, marks data stale and clears the reviewed delete. The read then runs on the IO dispatcher.
 * Results are applied only while a guard still sees the same selection, the same token and current
 * page writes. Successful parses mark data fresh and clear the error. Failures keep earlier
 * records and set a message, and a 403 or 404 on a detail also drops the detail and its editors.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageDetail
import ch.forwardslash.android.data.NativePageKindSource
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideDraft
import ch.forwardslash.android.data.NativePageSlideSnapshot
import ch.forwardslash.android.data.NativePageThemeDraft
import ch.forwardslash.android.data.NativePages
import ch.forwardslash.android.data.parseNativePageDetail
import ch.forwardslash.android.data.parseNativePages
import ch.forwardslash.android.data.parseNativePageSlideSnapshot
import ch.forwardslash.android.data.parseNativePageThemeSnapshot
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshPages(api: ForwardslashApi, onSessionExpired: () -> Unit, selected: MutableState<String?>, primaryRead: MutableState<String?>, loading: MutableState<Boolean>, fresh: MutableState<Boolean>, reviewedDeleteJson: MutableState<String?>, presentation: NativePagePresentation, pages: MutableState<NativePages?>, error: MutableState<String?>, detail: MutableState<NativePageDetail?>, workspaceId: String, slideSource: MutableState<NativePageSlideSnapshot?>, themeSource: MutableState<NativePageSlideSnapshot?>, kindSource: MutableState<NativePageKindSource?>, themeEditing: MutableState<NativePageThemeDraft?>, slideEditing: MutableState<NativePageSlideDraft?>) {
    val id = selected.value
    val generation = UUID.randomUUID().toString()
    // A later refresh overwrites this token, so this call's guard then fails and its late results
    // are discarded.
    primaryRead.value = generation
    loading.value = true
    fresh.value = false
    reviewedDeleteJson.value = null
    // Results are applied only while the same selection and read are still current.
    val guard = api.captureNativePageSessionGuard { api.nativePageWrites.current(presentation) && selected.value == id && primaryRead.value == generation }
    try {
        val read = withContext(Dispatchers.IO) { loadPageWorkspace(api, presentation, id, guard) }
        if (!guard()) return
        // A missing read becomes a status-0 response, so the parse paths below treat it as a
        // failure with a fixed message.
        val response = read?.page ?: ApiResponse(0, null, "PAGE_READ_UNVERIFIED", "The original Page workspace could not be verified.")
        // The expired session is reported, but the response is still parsed below.
        if (response.status == 401) onSessionExpired()
        if (id == null) {
            val parsedPages = parseNativePages(response)
            if (parsedPages != null) {
                pages.value = parsedPages
                fresh.value = true
                error.value = null
            } else {
                error.value = response.message ?: "Pages could not be refreshed. Previous records remain read-only."
            }
        } else {
            val parsedDetail = parseNativePageDetail(response, id)
            if (parsedDetail != null) {
                detail.value = parsedDetail
                // Snapshots are built only when the read carries an actor id; otherwise each
                // source is set to null.
                slideSource.value = read?.authority?.actorId?.let { parseNativePageSlideSnapshot(response, workspaceId, id, it) }
                themeSource.value = read?.authority?.actorId?.let { parseNativePageThemeSnapshot(response, workspaceId, id, it) }
                kindSource.value = read?.authority?.actorId?.let { NativePageKindSource.parse(response, workspaceId, id, it) }
                fresh.value = true
                error.value = null
            } else {
                // Only forbidden or not-found clears the detail; other failures leave the previous
                // detail shown.
                if (response.status == 403 || response.status == 404) {
                    detail.value = null
                    slideSource.value = null
                    themeSource.value = null
                    kindSource.value = null
                    themeEditing.value = null
                    slideEditing.value = null
                }
                error.value = response.message ?: "This page could not be refreshed. Previous sections remain read-only."
            }
        }
    } finally {
        // When a newer refresh has taken over, it owns the loading flag, so this call leaves it
        // set.
        if (guard()) loading.value = false
    }
}
