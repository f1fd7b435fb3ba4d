/*
 * Runs one attachment delete through the API with two predicates that read the shared state each
 * time they are called.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardAttachmentDelete

internal suspend fun requestDeleteAttachment(
    api: ForwardslashApi,
    delete: NativeBoardAttachmentDelete,
    stamp: Long,
    access: Long,
    state: NativeBoardAttachmentsState,
    presenter: String,
    mounted: MutableState<Boolean>,
): ApiResponse =
    api.deleteNativeBoardAttachment(
        delete,
        {
            // Both predicates require current for the same stamp and access. The first also needs
            // the draft to still equal this delete, other false and writes allowed. The second
            // needs dispatched(delete).
            current(state, presenter, mounted, stamp, access) &&
                state.draft == delete && !state.other && state.writeAllowed
        },
        { current(state, presenter, mounted, stamp, access) && state.dispatched(delete) },
    )
