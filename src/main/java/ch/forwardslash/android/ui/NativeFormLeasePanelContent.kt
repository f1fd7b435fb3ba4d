/*
 * Renders the panel for a retained Form write request and wires each button to an action that is
 * checked against the write interlock before it runs. The buttons shown depend on summary.phase:
 * "captured" offers a local discard, "unknown" offers one review read, and "acknowledged" or
 * "released" offers forgetting; retry is offered in every phase whenever a command exists. Review
 * results arrive through the shared reviewed state and are shown only while the interlock still
 * accepts their ticket and evidence. Forgetting reviewed evidence takes two steps: a button stamps
 * releasing with a fresh id, and the dialog then acts only while that id and that evidence are
 * unchanged.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeFormCommand
import ch.forwardslash.android.data.NativeFormRead
import ch.forwardslash.android.data.NativeFormWorkspace
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock
import ch.forwardslash.android.data.NativePageWriteRender
import ch.forwardslash.android.data.NativePageWriteSummary
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/**
 * operation, reviewed, error and releasing are owned by the caller and survive recomposition;
 * while operation holds a value, every lease button except the reviewed-forget one is disabled.
 */
internal class NativeFormLeasePanelContent(
    private val summary: NativePageWriteSummary,
    private val command: NativeFormCommand?,
    private val interlock: NativePageWriteInterlock,
    private val render: NativePageWriteRender,
    private val workspace: NativeFormWorkspace,
    private val presentation: NativePagePresentation,
    private val onCompleted: () -> Unit,
    private val operation: MutableState<String?>,
    private val reviewed: MutableState<NativeFormRead?>,
    private val error: MutableState<String?>,
    private val api: ForwardslashApi,
    private val scope: CoroutineScope,
    private val releasing: MutableState<String?>,
) {
    /**
     * As a ColumnScope extension, each Text and button below stacks vertically in the caller's
     * Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Text("Retained Form request: ${summary.phase}")
        Text("An unknown outcome is never inferred from presence or absence. Local release does not cancel or roll back the server request.")
        // With no command, only the authorization prompt appears, because the review section below
        // also requires a non-null command.
        if (command != null) {
            Text("Original ${command.action}; Form ${command.source.detail.id}")
            if (summary.phase == "captured") {
                // Every captured collaborator is a remember key, so the lambda is rebuilt whenever
                // one changes and never acts on a stale interlock or command.
                val releaseAction = remember(
                    interlock,
                    render,
                    workspace,
                    presentation,
                    command,
                    onCompleted,
                ) {
                    {
                        // The && short-circuits, so discard is skipped when the interlock no
                        // longer accepts this render; onCompleted fires only when discard returns
                        // true, and otherwise the panel stays as it is.
                        if (interlock.current(render) &&
                            workspace.discard(presentation, command)
                        ) {
                            onCompleted()
                        }
                    }
                }
                TextButton(
                    onClick = releaseAction,
                    enabled = operation.value == null,
                ) { Text("Forget no-network Form request") }
            }
            if (summary.phase == "unknown") {
                // The reviewed and error states are passed in so that the outcome of the read can
                // be written back for the review section below.
                val review = remember(
                    command,
                    operation,
                    interlock,
                    render,
                    reviewed,
                    error,
                    api,
                    presentation,
                    scope,
                    workspace,
                    onCompleted,
                ) {
                    {
                        // review = true with retry = false requests the single bounded read
                        // instead of a resend.
                        startNativeFormLease(
                            command = command,
                            interlock = interlock,
                            render = render,
                            api = api,
                            presentation = presentation,
                            scope = scope,
                            operation = operation,
                            reviewed = reviewed,
                            error = error,
                            onCompleted = onCompleted,
                            workspace = workspace,
                            retry = false,
                            review = true,
                        )
                    }
                }
                TextButton(onClick = review, enabled = operation.value == null) {
                    Text("Review Form request with one bounded GET")
                }
            }
            // Unlike the other actions, retry is not gated on summary.phase.
            val retry = remember(
                command,
                operation,
                interlock,
                render,
                reviewed,
                error,
                api,
                presentation,
                scope,
                workspace,
                onCompleted,
            ) {
                {
                    // retry = true, with review left at its default, selects the resend path.
                    startNativeFormLease(
                        command = command,
                        interlock = interlock,
                        render = render,
                        api = api,
                        presentation = presentation,
                        scope = scope,
                        operation = operation,
                        reviewed = reviewed,
                        error = error,
                        onCompleted = onCompleted,
                        workspace = workspace,
                        retry = true,
                    )
                }
            }
            TextButton(onClick = retry, enabled = operation.value == null) {
                Text("Retry Form now, even if its status was uncertain")
            }
            // Both phases share one forget action, which is a lease call with neither retry nor
            // review set.
            if (summary.phase in setOf("acknowledged", "released")) {
                val release = remember(
                    command,
                    operation,
                    interlock,
                    render,
                    reviewed,
                    error,
                    api,
                    presentation,
                    scope,
                    workspace,
                    onCompleted,
                ) {
                    {
                        // The arguments are the same as for retry except retry = false, which
                        // separates the release path from a resend.
                        startNativeFormLease(
                            command = command,
                            interlock = interlock,
                            render = render,
                            api = api,
                            presentation = presentation,
                            scope = scope,
                            operation = operation,
                            reviewed = reviewed,
                            error = error,
                            onCompleted = onCompleted,
                            workspace = workspace,
                            retry = false,
                        )
                    }
                }
                TextButton(onClick = release, enabled = operation.value == null) {
                    Text("Forget accepted Form request")
                }
            }
            // The error banner only appears inside the command branch, so an error set while
            // command is null stays hidden.
            error.value?.let { FsBanner(it, isError = true) }
        } else {
            Text("Authorize the original workspace and actor to review this private retained request.")
        }
        // Stale evidence is hidden but not cleared: if its ticket is no longer current or its
        // review differs from the interlock's evidence for this presentation, reviewed keeps its
        // value and nothing below renders.
        val review = reviewed.value?.takeIf {
            interlock.current(it.ticket) &&
                interlock.evidence(presentation) == it.review &&
                command != null
        }
        if (review != null) {
            // A null source means the read found no original Form, and the text avoids turning
            // that into an outcome.
            Text(
                if (review.source == null) {
                    "Actual original Form returned not found; no outcome is inferred."
                } else {
                    "Actual Form/Page creation and latest submission register were read. This is review evidence, not an acknowledgment."
                },
            )
            // This local command shadows the constructor's command inside the block. The identity
            // check (===) ensures that a newer review stored in reviewed keeps a tap made for this
            // one from starting a release.
            val command = remember(interlock, render, review, reviewed, releasing) {
                {
                    if (interlock.current(render) &&
                        interlock.current(review.ticket) &&
                        reviewed.value === review
                    ) {
                        // A fresh random id gives each release request its own token, so checks
                        // made for an earlier dialog cannot match a later one.
                        releasing.value = UUID.randomUUID().toString()
                    }
                }
            }
            // This button is not disabled by operation; it is guarded only by the checks inside
            // its lambda.
            TextButton(onClick = command) {
                Text("Forget reviewed accepted Form request")
            }
            // The dialog stays open while releasing holds a value; pending captures that value so
            // later checks can compare against it.
            releasing.value?.let { pending ->
                val dismiss = remember(
                    releasing,
                    pending,
                    reviewed,
                    review,
                    interlock,
                    render,
                    presentation,
                ) {
                    {
                        // Dismissal clears releasing only if it still holds this dialog's token
                        // and evidence, so a stale dismiss cannot erase a newer release request.
                        if (isActive(pending, review, interlock, render, presentation, releasing, reviewed)) {
                            releasing.value = null
                        }
                    }
                }
                // The confirm and dismiss buttons receive the same values that isActive compares,
                // keeping them tied to this pending token and review.
                AlertDialog(
                    onDismissRequest = dismiss,
                    confirmButton = {
                        NativeFormLeaseConfirm(
                            releasing,
                            pending,
                            reviewed,
                            review,
                            interlock,
                            render,
                            presentation,
                            onCompleted,
                        )
                    },
                    dismissButton = {
                        NativeFormLeaseDismiss(
                            releasing,
                            pending,
                            reviewed,
                            review,
                            interlock,
                            render,
                            presentation,
                        )
                    },
                    title = { Text("Forget accepted Form record?") },
                    text = {
                        Text("The tap cannot recreate an outcome. Failure, cancellation, or timeout keeps this witness present.")
                    },
                )
            }
        }
    }

    // The dialog still targets the same pending release and the same reviewed evidence.
    private fun isActive(
        pending: String,
        review: NativeFormRead,
        interlock: NativePageWriteInterlock,
        render: NativePageWriteRender,
        presentation: NativePagePresentation,
        releasing: MutableState<String?>,
        reviewed: MutableState<NativeFormRead?>,
    ): Boolean =
        releasing.value == pending &&
            reviewed.value === review &&
            interlock.current(render) &&
            interlock.current(review.ticket) &&
            interlock.evidence(presentation) == review.review
}
