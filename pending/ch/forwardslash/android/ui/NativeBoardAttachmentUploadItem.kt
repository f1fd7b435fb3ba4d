/*
 * Builds one lazy-list item for uploading board attachments and hands everything to
 * NativeBoardAttachmentUploadView. Three remembered helpers are made from the same shared
 * attachments state, presenter and mounted flag: a render-currency check, a retry action and a
 * submit action. The view gets these together with the snapshot, the API and the session-expiry
 * callback. Because every helper holds the same mounted MutableState, each one reads the item's
 * current mounted value whenever it runs.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardAttachmentsSnapshot
import ch.forwardslash.android.data.NativeBoardConversationPresentation
import ch.forwardslash.android.data.NativeBoardConversationRenderGate

@Composable
internal fun LazyItemScope.NativeBoardAttachmentUploadItem(
    api: ForwardslashApi,
    state: NativeBoardAttachmentsState,
    presenter: String,
    snapshot: NativeBoardAttachmentsSnapshot,
    renderGate: NativeBoardConversationRenderGate,
    render: NativeBoardConversationPresentation,
    workspaceId: String,
    onSessionExpired: () -> Unit,
    mounted: MutableState<Boolean>,
) {
    // The lambda reads mounted.value each time it is called, not once at creation, and remember
    // without keys keeps this same lambda across recompositions.
    val isMounted = remember { { mounted.value } }
    // The check is rebuilt only when state, presenter, renderGate or render changes; mounted is
    // passed as the state holder, so later flips of its value are seen without a rebuild.
    val renderIsCurrent =
        remember(state, presenter, renderGate, render) {
            NativeBoardAttachmentRenderCheck(
                state,
                presenter,
                renderGate,
                render,
                mounted,
            )
        }
    // A new retry helper is made when any of the listed keys changes, so it always carries the
    // current API, workspace and expiry callback.
    val retryAttachments =
        remember(state, presenter, api, workspaceId, onSessionExpired) {
            NativeBoardAttachmentUploadRetry(
                state,
                workspaceId,
                onSessionExpired,
                presenter,
                mounted,
                api,
            )
        }
    val submitUpload =
        remember(state, presenter, api, onSessionExpired, workspaceId) {
            NativeBoardAttachmentUploadSubmit(
                state,
                onSessionExpired,
                workspaceId,
                api,
                presenter,
                mounted,
            )
        }

    // The view gets only these remembered instances, so recompositions that change none of the
    // keys pass it the same helper objects.
    NativeBoardAttachmentUploadView(
        api,
        state,
        presenter,
        snapshot,
        isMounted,
        renderIsCurrent,
        retryAttachments,
        submitUpload,
        onSessionExpired,
    )
}
