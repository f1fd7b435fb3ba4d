/*
 * The retained Form request card that PageWriteLeasePanel hands "form-" families to (written from
 * its caller and NativeFormLeasePanelContent): it holds the card's state and starts each lease
 * action through nativeFormLeasePanelStart.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeFormCommand
import ch.forwardslash.android.data.NativeFormRead
import ch.forwardslash.android.data.NativeFormWorkspace
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock
import ch.forwardslash.android.data.NativePageWriteRender
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun NativeFormLeasePanel(api: ForwardslashApi, presentation: NativePagePresentation, onCompleted: () -> Unit) {
    // Every state holder below is remembered before the early return, so an operation id, a review
    // or an open forget dialog is kept through a composition where the summary is briefly null.
    // Each is keyed on api and presentation, so a different presentation starts with an empty
    // card.
    rememberPageWriteRevision(api)
    val scope = rememberCoroutineScope()
    // Holds the id of the lease action now running; null means none runs, and startNativeFormLease
    // refuses to start while it is set.
    val operation = remember(api, presentation) { mutableStateOf<String?>(null) }
    // The Form read that a review returned. The forget buttons compare it by identity (===), so a
    // newer read closes off an older dialog.
    val reviewed = remember(api, presentation) { mutableStateOf<NativeFormRead?>(null) }
    val error = remember(api, presentation) { mutableStateOf<String?>(null) }
    // Release token of the open forget dialog, compared against each button's pending token; null
    // means no forget dialog targets this card.
    val releasing = remember(api, presentation) { mutableStateOf<String?>(null) }
    // No write summary for this presentation means no card at all.
    val summary = api.nativePageWrites.summary(presentation) ?: return
    // Rebuilt on each composition, so the content always sees the current command and render
    // rather than those of an earlier composition.
    val content = NativeFormLeasePanelContent(
        summary, api.nativeFormWorkspace.command(presentation), api.nativePageWrites, api.nativePageWrites.render(presentation),
        api.nativeFormWorkspace, presentation, onCompleted, operation, reviewed, error, api, scope, releasing,
    )
    FsCard { with(content) { Content() } }
}

// Claims one operation id and runs a retry (resend), a single review read or a forget read for the
// held Form command; nothing starts while another operation runs or the render is stale.
internal fun startNativeFormLease(
    command: NativeFormCommand,
    interlock: NativePageWriteInterlock,
    render: NativePageWriteRender,
    api: ForwardslashApi,
    presentation: NativePagePresentation,
    scope: CoroutineScope,
    operation: MutableState<String?>,
    reviewed: MutableState<NativeFormRead?>,
    error: MutableState<String?>,
    onCompleted: () -> Unit,
    workspace: NativeFormWorkspace,
    retry: Boolean,
    review: Boolean = false,
) {
    // Examples: a second tap while operation holds an id returns here, and so does a tap made from
    // a render the interlock no longer counts as current.
    if (operation.value != null || !interlock.current(render)) return
    val id = UUID.randomUUID().toString()
    operation.value = id
    // The guard stays true only while the presentation is current and operation still holds this
    // id, so clearing or replacing operation makes the running request's guard fail.
    val current = api.captureNativePageSessionGuard { interlock.current(presentation) && operation.value == id }
    // The previous action's error is cleared only once this action has claimed the operation.
    error.value = null
    scope.launch {
        nativeFormLeasePanelStart(retry, current, onCompleted, review, id, workspace, presentation, command, reviewed, error, operation)
    }
}

// The forget dialog's buttons act only while the dialog still targets this release token and the
// same reviewed evidence (NativeFormLeasePanelContent's check).
private fun nativeFormReleaseActive(
    releasing: MutableState<String?>, pending: String, reviewed: MutableState<NativeFormRead?>, review: NativeFormRead,
    interlock: NativePageWriteInterlock, render: NativePageWriteRender, presentation: NativePagePresentation,
): Boolean = releasing.value == pending && reviewed.value === review && interlock.current(render) &&
    interlock.current(review.ticket) && interlock.evidence(presentation) == review.review

@Composable
internal fun NativeFormLeaseConfirm(
    releasing: MutableState<String?>, pending: String, reviewed: MutableState<NativeFormRead?>, review: NativeFormRead,
    interlock: NativePageWriteInterlock, render: NativePageWriteRender, presentation: NativePagePresentation,
    onCompleted: () -> Unit,
) {
    // The evidence is read when the button is tapped, so a release always uses the evidence the
    // dialog was opened with.
    TextButton(onClick = {
        val evidence = review.review
        if (nativeFormReleaseActive(releasing, pending, reviewed, review, interlock, render, presentation) &&
            evidence != null && interlock.release(review.ticket, evidence)
        ) {
            // These steps run only when interlock.release returns true; a refused release leaves
            // the dialog and the review in place.
            releasing.value = null
            reviewed.value = null
            onCompleted()
        }
    }) { Text("Forget record") }
}

@Composable
internal fun NativeFormLeaseDismiss(
    releasing: MutableState<String?>, pending: String, reviewed: MutableState<NativeFormRead?>, review: NativeFormRead,
    interlock: NativePageWriteInterlock, render: NativePageWriteRender, presentation: NativePagePresentation,
) {
    // A dialog whose token, review or render has gone stale ignores the tap, so it cannot clear
    // the releasing value set by a newer dialog.
    TextButton(onClick = {
        if (nativeFormReleaseActive(releasing, pending, reviewed, review, interlock, render, presentation)) releasing.value = null
    }) { Text("Keep record") }
}
