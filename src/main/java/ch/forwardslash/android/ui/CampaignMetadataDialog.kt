/*
 * Shows a Compose dialog that edits a campaign record's name, category, score and default sender,
 * then saves them through ForwardslashApi.updateCampaignMetadata. Field state is seeded from the record and
 * kept in remember blocks keyed by record.id. Every edit replaces the idempotency key. While a
 * save runs, the saving flag blocks dismissal and both buttons. When it returns, the dialog either
 * calls onSaved, or shows an error banner, calls onSessionExpired for an expired session and draws
 * a fresh key.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CampaignMetadataDialog(
    api: ForwardslashApi,
    record: CrmModuleItem,
    onSessionExpired: () -> Unit,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // A missing "name" field falls back to record.title. Category and sender fall back to empty
    // strings, and a missing or non-numeric score becomes null.
    val initialName = record.fields["name"] ?: record.title
    val initialCategory = record.fields["category"] ?: ""
    val initialScore = record.fields["score"]?.toIntOrNull()
    val initialSender = record.fields["senderDefault"] ?: ""

    // Keying on record.id resets these fields when a different record is passed, while edits to
    // the same record survive recomposition.
    var name by remember(record.id) { mutableStateOf(initialName) }
    var category by remember(record.id) { mutableStateOf(initialCategory) }
    var score by remember(record.id) {
        mutableStateOf(
            initialScore?.toString() ?: ""
        )
    }
    var senderDefault by remember(record.id) {
        mutableStateOf(initialSender)
    }
    // These are not keyed by record.id, so a pending error or saving state outlives a change of
    // record while the dialog stays composed.
    var senderExpanded by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Regenerated on every edit so a changed request never reuses an old key.
    var idempotencyKey by remember { mutableStateOf(UUID.randomUUID().toString()) }
    val scope = rememberCoroutineScope()

    // A blank field gives null. The input filter allows at most nine digits, so the largest value,
    // 999999999, always fits in an Int.
    val parsedScore = score.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()
    // An emptied score field never counts as a change, because a null parsedScore is excluded.
    // With initial score 5 and the field cleared, hasChanges stays false unless another field
    // differs.
    val hasChanges = name.trim() != initialName ||
        category.trim() != initialCategory ||
        (parsedScore != null && parsedScore != initialScore) ||
        senderDefault != initialSender

    // Dismissal is ignored while saving, so the request cannot finish after the caller has closed
    // the dialog.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    error = null
                    scope.launch {
                        // The score is sent as parsedScore ?: initialScore, so clearing the field
                        // keeps the old score, or sends null if there was none. The sender is not
                        // trimmed because it only comes from the record or the menu.
                        val result = withContext(Dispatchers.IO) {
                            api.updateCampaignMetadata(
                                id = record.id,
                                name = name.trim(),
                                category = category.trim(),
                                score = parsedScore ?: initialScore,
                                // updateCampaignMetadata is a partial update: an unchanged sender
                                // is left out.
                                senderDefault = senderDefault.takeIf { it != initialSender },
                                idempotencyKey = idempotencyKey,
                            )
                        }
                        // The flag is cleared before either outcome is handled, which re-enables
                        // the buttons on both paths.
                        saving = false
                        if (result.isSuccess) {
                            onSaved()
                        } else {
                            // An expired session still falls through to set the error banner and a
                            // new key.
                            if (result.status == 401) onSessionExpired()
                            error = "Failed to save"
                            // A retry after a failure is sent with a new key, even if nothing was
                            // edited.
                            idempotencyKey = UUID.randomUUID().toString()
                        }
                    }
                },
                enabled = !saving && hasChanges && name.trim().isNotEmpty(),
            ) {
                // While saving, a small spinner replaces the Save label.
                if (saving) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(start = 8.dp).size(16.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Save")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) {
                Text("Cancel")
            }
        },
        title = { Text("Edit campaign metadata") },
        text = {
            Column {
                // Name input is capped at 300 characters and category input at 200.
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        name = it.take(300)
                        idempotencyKey = UUID.randomUUID().toString()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = category,
                    onValueChange = {
                        category = it.take(200)
                        idempotencyKey = UUID.randomUUID().toString()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Category") },
                    singleLine = true,
                )
                // Non-digits are stripped, so pasting "1a2" stores "12".
                OutlinedTextField(
                    value = score,
                    onValueChange = {
                        score = it.filter { ch -> ch.isDigit() }.take(9)
                        idempotencyKey = UUID.randomUUID().toString()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Score") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                FsOutlinedButton(
                    onClick = { senderExpanded = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // A blank sender is displayed as "None".
                    Text("Default sender: ${senderDefault.ifBlank { "None" }}")
                }
                DropdownMenu(expanded = senderExpanded, onDismissRequest = {
                    senderExpanded = false
                }) {
                    // "None" stores an empty string, and the other items store fixed codes that
                    // are sent unchanged.
                    DropdownMenuItem(text = { Text("None") }, onClick = {
                        senderDefault = ""
                        senderExpanded = false
                        idempotencyKey = UUID.randomUUID().toString()
                    })
                    DropdownMenuItem(text = { Text("Multi-sender rotation") }, onClick = {
                        senderDefault = "multi_sender_rotation"
                        senderExpanded = false
                        idempotencyKey = UUID.randomUUID().toString()
                    })
                    DropdownMenuItem(text = { Text("Own sender") }, onClick = {
                        senderDefault = "own_sender"
                        senderExpanded = false
                        idempotencyKey = UUID.randomUUID().toString()
                    })
                }
                // The banner appears only while error is non-null. Clicking Save clears it.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    FsBanner(message = it, isError = true)
                }
            }
        },
    )
}
