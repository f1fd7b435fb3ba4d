/*
 * Renders one form submission inside a column: its time or id, each answer as "name: value", and
 * its notification state. When the notification can be retried, a button sends a "retry" command
 * for this row to nativeFormScreenStage, together with the shared page state. That button is
 * disabled while an operation is running, while the write interlock holds a lease, or while a
 * draft is parked. If the row has a contact, a link calls onOpenContact, but only when isRendered
 * returns true for the current write, render and observation state.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.FormSubmission
import ch.forwardslash.android.data.NativeFormCommand
import ch.forwardslash.android.data.NativeFormDraft
import ch.forwardslash.android.data.NativeFormRead
import ch.forwardslash.android.data.NativeFormSource
import ch.forwardslash.android.data.NativeFormWorkspace
import ch.forwardslash.android.data.NativePagePresentation
import ch.forwardslash.android.data.NativePageWriteInterlock
import ch.forwardslash.android.data.NativePageWriteRender

@Composable
fun ColumnScope.FormSubmissionContent(
    row: FormSubmission,
    source: NativeFormSource,
    writes: NativePageWriteInterlock,
    rendered: NativePageWriteRender,
    observed: MutableState<NativeFormRead?>,
    renderedObservation: NativeFormRead?,
    operation: MutableState<String?>,
    forms: NativeFormWorkspace,
    presentation: NativePagePresentation,
    error: MutableState<String?>,
    confirm: MutableState<NativeFormCommand?>,
    parked: NativeFormDraft?,
    onOpenContact: (String) -> Unit
) {
    // Falls back to the row id when no submission time is present.
    Text(row.submittedAt ?: row.id)
    row.answers.forEach { (name, value) ->
        Text("$name: $value")
    }
    Text("Notification: ${row.notificationState}")
    if (row.notificationRetryable) {
        // The lambda is keyed on every value it captures, so it is rebuilt whenever any of them
        // changes. Without those keys, a tap would stage the retry with stale state or with a
        // previous row's id.
        val retry = remember(
            source, writes, rendered, observed, renderedObservation, operation,
            forms, presentation, error, confirm, row
        ) {
            {
                nativeFormScreenStage(
                    source = source,
                    writes = writes,
                    forms = forms,
                    presentation = presentation,
                    rendered = rendered,
                    renderedObservation = renderedObservation,
                    observed = observed,
                    operation = operation,
                    error = error,
                    confirm = confirm,
                    kind = "retry",
                    id = row.id
                )
            }
        }
        TextButton(
            onClick = retry,
            enabled = operation.value == null && !writes.hasLease() && parked == null
        ) { Text("Retry notification") }
    }
    row.contactId?.let { id ->
        val open = remember(writes, rendered, observed, renderedObservation, onOpenContact, id) {
            { if (isRendered(writes, rendered, renderedObservation, observed)) onOpenContact(id) }
        }
        TextButton(onClick = open) { Text("Open contact") }
    }
}
