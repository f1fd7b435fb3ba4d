/*
 * Builds a no-argument lambda that calls readDocument with the given scope, API, presentation,
 * lifecycle owner, busy callback, page id and shared mutable states, including the exported
 * candidate holder.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativePageDocumentFileTicket
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.PageDocumentCandidate
import kotlinx.coroutines.CoroutineScope

/**
 * Building the lambda does no work. The captured MutableState holders are read and written only
 * when it is invoked, but pageId is a plain value fixed at build time.
 */
internal fun readDocumentAction(
    scope: CoroutineScope,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    lifecycle: LifecycleOwner,
    mounted: MutableState<Boolean>,
    operation: MutableState<String?>,
    chooser: MutableState<NativePageDocumentFileTicket?>,
    onBusyChanged: (Boolean) -> Unit,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    editRevision: MutableState<Long>,
    pageId: String?,
    exported: MutableState<PageDocumentCandidate?>,
) = { readDocument(scope, api, presentation, lifecycle, mounted, operation, chooser, onBusyChanged, error, notice, editRevision, pageId, exported) }
