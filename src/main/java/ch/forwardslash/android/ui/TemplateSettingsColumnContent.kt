/*
 * Renders the editing column for one template or snippet draft kept in TemplateSettingsState.
 * Every field edit writes a fresh copy of the draft into state.draft and clears state.preview. The
 * body is mirrored in state.bodyValue so its selection survives and can be used for merge-tag
 * insertion. Saving builds a command and hands it to confirmationDelegate as a
 * NativeTemplateReview instead of sending it. Errors from the data helpers go into state.error.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NATIVE_TEMPLATE_TAGS
import ch.forwardslash.android.data.NativeTemplateDraft
import ch.forwardslash.android.data.NativeTemplateReview
import ch.forwardslash.android.data.insertNativeTemplateTag
import ch.forwardslash.android.data.nativeTemplateChanges
import ch.forwardslash.android.data.nativeTemplateSaveCommand
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.TemplateSettingsColumnContent(
    draft: NativeTemplateDraft,
    state: TemplateSettingsState,
    enabled: Boolean,
    confirmationDelegate: MutableState<NativeTemplateReview?>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
) {
        // A null original means the draft has never been stored, so the title says "New".
        Text(if (draft.original == null) "New ${draft.kind}" else "Edit ${draft.kind}", style = MaterialTheme.typography.titleMedium)
        // The preview is cleared on every edit because it no longer matches the draft.
        OutlinedTextField(draft.name, { state.draft = draft.copy(name = it); state.preview = null }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("Name") })
        // The subject field only appears for the "template" source; for other sources the draft's
        // subject is left unchanged.
        if (draft.source == "template") {
            OutlinedTextField(
                draft.subject, { state.draft = draft.copy(subject = it); state.preview = null }, Modifier.fillMaxWidth(), enabled = enabled,
                label = { Text("Subject (templates only)") },
            )
        }
        // The body binds to state.bodyValue rather than draft.body so cursor and selection
        // persist. Both are written together, keeping draft.body equal to bodyValue.text.
        OutlinedTextField(
            value = state.bodyValue,
            onValueChange = { updated ->
                state.bodyValue = updated
                state.draft = draft.copy(body = updated.text)
                state.preview = null
            },
            modifier = Modifier.fillMaxWidth(), enabled = enabled,
            minLines = 5,
            label = { Text("Body") },
        )
        Text("Insert a merge tag at the current body selection:")
        for (tag in NATIVE_TEMPLATE_TAGS) {
            // Insertion uses the current selection bounds. The returned body and cursor replace
            // the value, collapsing the selection at that cursor.
            TextButton(
                { runCatching { insertNativeTemplateTag(state.bodyValue.text, tag, state.bodyValue.selection.start, state.bodyValue.selection.end) }
                    .onSuccess {
                        // An over-long result is rejected without touching the body. For example,
                        // a 199,995-character body plus a 10-character tag gives an error.
                        if (it.body.length <= 200_000) {
                            state.bodyValue = TextFieldValue(it.body, TextRange(it.cursor))
                            state.draft = draft.copy(body = it.body)
                            state.preview = null
                        } else {
                            state.error = "Use up to 200,000 characters for a changed body in the native editor."
                        }
                    }
                    .onFailure { state.error = it.message ?: "Place the cursor before inserting a tag." }
                },
                enabled = enabled,
                content = { Text(tag) },
            )
        }
        Text("Only changed fields are saved. Existing unsupported kind metadata, sender defaults and sharing settings are preserved. This server has no template or snippet revision precondition.")
        Text("Native edit limits: name 200 characters, subject 10,000, body 200,000. Larger unchanged stored fields are preserved.")
        Row {
            // The review records state.visibilityGeneration as it is at click time.
            Button(
                { runCatching { nativeTemplateSaveCommand(draft) }
                    .onSuccess { confirmationDelegate.value = NativeTemplateReview(it, state.visibilityGeneration) }
                    .onFailure { state.error = it.message ?: "Review the edited content." }
                },
                // Saving is only offered while the draft yields a valid change set.
                enabled = enabled && runCatching { nativeTemplateChanges(draft) }.isSuccess,
                content = { Text("Review save") },
            )
            // Cancel discards the draft and empties the body. It is disabled while a save is
            // pending, busy or loading.
            TextButton(
                { state.draft = null; state.bodyValue = TextFieldValue(""); state.preview = null },
                enabled = state.pending == null && !state.busy && !state.loading,
                content = { Text("Cancel") },
            )
        }
        // Preview is offered only for stored templates. previewSaved gets the stored original, not
        // the edited draft.
        draft.original?.let { current ->
            if (current.source == "template") {
                TextButton(
                    { templateSettingsScreenPreviewSaved(state, scope, onSessionExpired, workspaceId, api, current) },
                    enabled = enabled,
                    content = { Text("Preview saved template") },
                )
            }
        }
}
