/*
 * Brings a page screen's Compose state into line with what api.nativePageWrites reports for one
 * actor key. A 401 failure goes to onSessionExpired. If the store then has no actor, every draft,
 * snapshot, notice, pending command and the page list are cleared. If a selected page gets no
 * entry from original(), only that page's state is cleared. Each pending JSON payload is dropped
 * once retired reports it for its channel, and the reset branches never touch selectedId or the
 * two JSON states.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageBookingDraft
import ch.forwardslash.android.data.NativePageDetail
import ch.forwardslash.android.data.NativePageKindDraft
import ch.forwardslash.android.data.NativePageKindSource
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageSlideCreationDraft
import ch.forwardslash.android.data.NativePageSlideDraft
import ch.forwardslash.android.data.NativePageSlideSnapshot
import ch.forwardslash.android.data.NativePageThemeDraft
import ch.forwardslash.android.data.NativePageVideoDraft
import ch.forwardslash.android.data.NativePages
import ch.forwardslash.android.data.PageCommand
import ch.forwardslash.android.data.PageDeleteCommand

internal fun syncSideEffect(
    api: ForwardslashApi,
    actorKey: NativePagePresentation,
    onSessionExpired: () -> Unit,
    detail: androidx.compose.runtime.MutableState<NativePageDetail?>,
    loadedSlideSnapshot: androidx.compose.runtime.MutableState<NativePageSlideSnapshot?>,
    loadedThemeSnapshot: androidx.compose.runtime.MutableState<NativePageSlideSnapshot?>,
    themeDraft: androidx.compose.runtime.MutableState<NativePageThemeDraft?>,
    slideDraft: androidx.compose.runtime.MutableState<NativePageSlideDraft?>,
    slideCreationDraft: androidx.compose.runtime.MutableState<NativePageSlideCreationDraft?>,
    kindDraft: androidx.compose.runtime.MutableState<NativePageKindDraft?>,
    loadedKindInput: androidx.compose.runtime.MutableState<NativePageKindSource?>,
    bookingDraft: androidx.compose.runtime.MutableState<NativePageBookingDraft?>,
    videoDraft: androidx.compose.runtime.MutableState<NativePageVideoDraft?>,
    pages: androidx.compose.runtime.MutableState<NativePages?>,
    startingNewPage: androidx.compose.runtime.MutableState<Boolean>,
    notice: androidx.compose.runtime.MutableState<String?>,
    pendingPageWrite: androidx.compose.runtime.MutableState<PageCommand?>,
    pendingPageDelete: androidx.compose.runtime.MutableState<PageDeleteCommand?>,
    selectedId: androidx.compose.runtime.MutableState<String?>,
    pendingPageWriteJson: androidx.compose.runtime.MutableState<String?>,
    pendingPageDeleteJson: androidx.compose.runtime.MutableState<String?>,
) {
    // Only a failure code of exactly 401 calls the callback; any other code leaves the session
    // alone, and the reset checks below run either way.
    if (api.nativePageWrites.failure(actorKey) == 401) onSessionExpired()
    // With no actor the whole workspace is cleared, including pages and startingNewPage, so no
    // state from an earlier actor stays on screen.
    if (api.nativePageWrites.actor(actorKey) == null) {
        detail.value = null
        loadedSlideSnapshot.value = null
        loadedThemeSnapshot.value = null
        themeDraft.value = null
        slideDraft.value = null
        slideCreationDraft.value = null
        kindDraft.value = null
        loadedKindInput.value = null
        bookingDraft.value = null
        videoDraft.value = null
        pages.value = null
        startingNewPage.value = false
        notice.value = null
        pendingPageWrite.value = null
        pendingPageDelete.value = null
    } else if (selectedId.value != null && api.nativePageWrites.original(actorKey, requireNotNull(selectedId.value)) == null) {
        detail.value = null
        loadedSlideSnapshot.value = null
        loadedThemeSnapshot.value = null
        themeDraft.value = null
        slideDraft.value = null
        slideCreationDraft.value = null
        bookingDraft.value = null
        videoDraft.value = null
        kindDraft.value = null
        loadedKindInput.value = null
        startingNewPage.value = false
        notice.value = null
        pendingPageWrite.value = null
        pendingPageDelete.value = null
    }
    // These checks run on every call, whichever branch ran above. A null payload is passed to
    // retired as it is, and each state is cleared only for its own "core" or "delete" channel.
    if (api.nativePageWrites.retired("core", pendingPageWriteJson.value)) pendingPageWriteJson.value = null
    if (api.nativePageWrites.retired("delete", pendingPageDeleteJson.value)) pendingPageDeleteJson.value = null
}
