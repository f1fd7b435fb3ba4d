/*
 * Renders one native template entry inside a Column with its title, kind and id, optional subject,
 * usage for saved templates, a body excerpt and action buttons. Edit opens a draft built from the
 * item, Preview runs a saved-template preview in the given scope, and removal only stages a review
 * in the shared confirmation state. Every button is disabled while enabled is false or a draft is
 * open.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeTemplateDraft
import ch.forwardslash.android.data.NativeTemplateItem
import ch.forwardslash.android.data.NativeTemplateReview
import ch.forwardslash.android.data.nativeTemplateDeleteCommand
import ch.forwardslash.android.data.nativeTemplateDraft
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.TemplateSettingsItemContent(item: NativeTemplateItem, state: TemplateSettingsState, enabled: Boolean, draft: NativeTemplateDraft?, scope: CoroutineScope, api: ForwardslashApi, onSessionExpired: () -> Unit, workspaceId: String, confirmation: MutableState<NativeTemplateReview?>) {
        Text(item.title, style = MaterialTheme.typography.titleMedium)
        Text("${item.kind.uppercase()} · ${item.id}")
        // A null or empty subject shows no line at all.
        item.subject?.takeIf { it.isNotEmpty() }?.let { Text(it) }
        if (item.source == "template") {
            // Usage shows only for saved templates, and a null count reads Unavailable.
            Text("Reported usage: ${item.usedCount?.toString() ?: "Unavailable"} (best-effort aggregate)")
        }
        // The body is cut to 500 characters; an empty body and a missing body get different
        // placeholders.
        Text(item.body?.take(500)?.ifEmpty { "(Empty body)" } ?: "(No stored body)")
        Row {
            // Click lambdas are remembered by their captured values, so they are rebuilt only when
            // the item or state changes.
            TextButton(onClick = remember(state, item) { { templateSettingsScreenOpenDraft(state, nativeTemplateDraft(item)) } }, enabled = enabled && draft == null) { Text("Edit") }
            if (item.source == "template") {
                TextButton(onClick = remember(state, scope, api, onSessionExpired, workspaceId, item) { { templateSettingsScreenPreviewSaved(state, scope, onSessionExpired, workspaceId, api, item) } }, enabled = enabled && draft == null) { Text("Preview") }
            }
            // Removal is only staged here; it runs after the user confirms the review.
            TextButton(onClick = remember(item, state) { { confirmation.value = NativeTemplateReview(nativeTemplateDeleteCommand(item), state.visibilityGeneration) } }, enabled = enabled && draft == null) { Text(if (item.source == "template") "Archive" else "Delete") }
        }
}
