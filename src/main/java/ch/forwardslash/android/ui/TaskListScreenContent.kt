/*
 * Renders the task form: a multi-line text field, a kind menu, due-date controls and three ID
 * fields, all reading and writing state the caller owns through MutableState parameters. Every
 * edit that changes a value clears createError, and if a create has already been attempted it
 * replaces createKey with a new random UUID and resets createAttempted, so the next submit is sent
 * under a new key. While creating is true, every input and button is disabled, so the values
 * cannot change during a submit. Errors from the due picker and from creation show as banners at
 * the bottom.
 */
package ch.forwardslash.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.CrmTask
import java.util.UUID

/**
 * Holds no state of its own; the caller creates and keeps every MutableState passed here, and
 * displayedDueAt is passed separately from createDueAt.
 */
@Composable
internal fun TaskListScreenContent(
    displayedDueAt: String?,
    createText: MutableState<String>,
    creating: MutableState<Boolean>,
    createError: MutableState<String?>,
    createAttempted: MutableState<Boolean>,
    createKey: MutableState<String>,
    kindMenuExpanded: MutableState<Boolean>,
    createKind: MutableState<String>,
    context: Context,
    createDueAt: MutableState<String?>,
    dueError: MutableState<String?>,
    createCompanyId: MutableState<String>,
    editingTask: MutableState<CrmTask?>,
    createContactId: MutableState<String>,
    createAssigneeId: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = createText.value,
            onValueChange = {
                val invalidatePending = it != createText.value
                createText.value = it
                createError.value = null
                if (invalidatePending && createAttempted.value) {
                    // The old key stays unchanged until an attempt exists, so edits made before
                    // the first submit keep the same key.
                    createKey.value = UUID.randomUUID().toString()
                    createAttempted.value = false
                }
            },
            label = { Text("New task") },
            singleLine = false,
            isError = createError.value != null,
            modifier = Modifier.fillMaxWidth(),
            enabled = !creating.value,
        )

        Box {
            TextButton(
                onClick = { kindMenuExpanded.value = true },
                enabled = !creating.value,
            ) {
                Text("Kind: ${createKind.value.replaceFirstChar { it.uppercase() }}")
            }
            DropdownMenu(
                expanded = kindMenuExpanded.value,
                onDismissRequest = { kindMenuExpanded.value = false },
            ) {
                // These lowercase strings are the only values this menu can write into createKind.
                listOf("todo", "call", "email", "sms", "reminder").forEach { kind ->
                    DropdownMenuItem(
                        text = { Text(kind.replaceFirstChar { it.uppercase() }) },
                        onClick = {
                            val invalidatePending = kind != createKind.value
                            createKind.value = kind
                            kindMenuExpanded.value = false
                            if (invalidatePending) {
                                createError.value = null
                                if (createAttempted.value) {
                                    createKey.value = UUID.randomUUID().toString()
                                    createAttempted.value = false
                                }
                            }
                        },
                    )
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Keyed on context alone, the same lambda instance is kept across recompositions until
            // context changes.
            val openDuePicker: () -> Unit = remember(context) {
                {
                    // The due-date state, both error states and the attempt/key pair are handed
                    // over so the picker can update them.
                    showDuePicker(
                        context,
                        createDueAt,
                        dueError,
                        createError,
                        createAttempted,
                        createKey,
                    )
                }
            }
            TextButton(onClick = openDuePicker, enabled = !creating.value) {
                // The label follows displayedDueAt, while the Clear button below follows
                // createDueAt.value, so the two can differ if the caller's values disagree.
                Text(if (displayedDueAt != null) "Change due" else "Set due")
            }
            if (createDueAt.value != null) {
                // Clearing resets the due value, both errors and, after an attempt, the key in a
                // single click.
                TextButton(
                    enabled = !creating.value,
                    onClick = {
                        createDueAt.value = null
                        dueError.value = null
                        createError.value = null
                        if (createAttempted.value) {
                            createKey.value = UUID.randomUUID().toString()
                            createAttempted.value = false
                        }
                    },
                ) { Text("Clear due") }
            }
        }
        // The line is shown only while there is a formatted due value to display.
        if (displayedDueAt != null) {
            Text("Due $displayedDueAt", style = MaterialTheme.typography.bodySmall)
        }

        OutlinedTextField(
            value = createCompanyId.value,
            onValueChange = {
                if (it != createCompanyId.value && createAttempted.value) {
                    createKey.value = UUID.randomUUID().toString()
                    createAttempted.value = false
                }
                createCompanyId.value = it.take(200)
                createError.value = null
            },
            label = { Text(if (editingTask.value == null) "Company ID (optional)" else "Company ID") },
            enabled = !creating.value,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = createContactId.value,
            onValueChange = {
                if (it != createContactId.value && createAttempted.value) {
                    createKey.value = UUID.randomUUID().toString()
                    createAttempted.value = false
                }
                createContactId.value = it.take(200)
                createError.value = null
            },
            label = { Text(if (editingTask.value == null) "Contact ID (optional)" else "Contact ID") },
            enabled = !creating.value,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = createAssigneeId.value,
            onValueChange = {
                if (it != createAssigneeId.value && createAttempted.value) {
                    createKey.value = UUID.randomUUID().toString()
                    createAttempted.value = false
                }
                createAssigneeId.value = it.take(200)
                createError.value = null
            },
            label = { Text(if (editingTask.value == null) "Assignee member ID (optional)" else "Assignee member ID") },
            enabled = !creating.value,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The due error is drawn above the creation error, and both can appear at once.
        dueError.value?.let { FsBanner(it, true) }
        createError.value?.let { FsBanner(it, true) }
    }
}
