package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeFormCommand
import ch.forwardslash.android.data.NativeFormRead
import ch.forwardslash.android.data.NativeFormWorkspace
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock
import ch.forwardslash.android.data.NativePageWriteRender

import kotlinx.coroutines.CoroutineScope

/** Effect body that triggers the screen's form load, passing `true` as the final flag. */
suspend fun nativeFormLoadEffect(
    writes: NativePageWriteInterlock,
    presentation: NativePagePresentation,
    api: ForwardslashApi,
    scope: CoroutineScope,
    operation: MutableState<String?>,
    rendered: NativePageWriteRender,
    renderedObservation: NativeFormRead?,
    observed: MutableState<NativeFormRead?>,
    error: MutableState<String?>,
    editor: MutableState<String?>,
    confirm: MutableState<NativeFormCommand?>,
    onSessionExpired: () -> Unit,
    forms: NativeFormWorkspace,
    formId: String,
) = loadNativeFormScreen(
    writes, presentation, api, scope, operation, rendered, renderedObservation,
    observed, error, editor, confirm, onSessionExpired,
    forms, formId, true,
)
