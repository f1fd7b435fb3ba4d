/*
 * Wraps the arguments for readOriginal in a function object, so a caller can pass a plain () ->
 * Unit as a click handler. Every invocation runs readOriginal with the same captured interlock,
 * session, scope, render, states, expiry callback and workspace.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeFormCreationDraft
import ch.forwardslash.android.data.NativeFormCreationRead
import ch.forwardslash.android.data.NativeFormCreationWorkspace
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock
import ch.forwardslash.android.data.NativePageWriteRender
import kotlinx.coroutines.CoroutineScope

/**
 * As in the action buttons, session is the NativePagePresentation and presentation is the
 * NativePageWriteRender.
 */
internal class NativeFormCreationReadOriginalAction(
    private val interlock: NativePageWriteInterlock,
    private val session: NativePagePresentation,
    private val scope: CoroutineScope,
    private val presentation: NativePageWriteRender,
    private val mounted: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val readPermitted: MutableState<Boolean>,
    private val read: MutableState<NativeFormCreationRead>,
    private val statusText: MutableState<String>,
    private val blocks: MutableState<NativeFormCreationDraft>,
    private val onSessionExpired: () -> Unit,
    private val workspace: NativeFormCreationWorkspace
) : () -> Unit {
    override fun invoke() {
        // The MutableState fields are held by reference, so each call reads the current saving,
        // mounted and readPermitted values, not the ones from construction. The arguments are
        // passed by position, so their order must match readOriginal's parameter list.
        readOriginal(
            interlock,
            session,
            scope,
            presentation,
            mounted,
            saving,
            readPermitted,
            read,
            statusText,
            blocks,
            onSessionExpired,
            workspace
        )
    }
}
