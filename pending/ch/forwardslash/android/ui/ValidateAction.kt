/*
 * Builds a no-argument lambda that calls validate for one document candidate with the given scope,
 * API, presentation, lifecycle owner, busy callback and shared mutable states.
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
 * Nothing runs when the lambda is built. The MutableState holders themselves are captured, so
 * validate sees their values at invocation time, while candidate and pageId stay fixed as given
 * here.
 */
internal fun validateAction(
    candidate: PageDocumentCandidate,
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
    validated: MutableState<String?>,
    pageId: String?,
) = { validate(candidate, scope, api, presentation, lifecycle, mounted, operation, chooser, onBusyChanged, error, notice, editRevision, validated, pageId) }
