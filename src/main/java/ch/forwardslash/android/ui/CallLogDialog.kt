/*
 * Shows a modal dialog for logging a call, keeping every form field as remembered Compose state
 * and passing the current values to the confirm button and body composables, which are rebuilt on
 * each recomposition. While saving is true, both dismissal paths are disabled. The idempotency key
 * is created once and replaced whenever inputs change, so resubmitting unchanged inputs sends the
 * same key.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import ch.forwardslash.android.data.ForwardslashApi
import java.time.LocalDateTime
import java.util.UUID

@Composable
fun CallLogDialog(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onDismiss: () -> Unit,
    onCreated: () -> Unit,
) {
    // Text fields start as empty strings, and remember keeps them across recompositions only while
    // the dialog stays in composition.
    val direction = remember { mutableStateOf("") }
    val isValid = remember { mutableStateOf(false) }
    val toNumber = remember { mutableStateOf("") }
    val fromNumber = remember { mutableStateOf("") }
    val contactId = remember { mutableStateOf("") }
    val companyId = remember { mutableStateOf("") }
    val disposition = remember { mutableStateOf("") }
    val duration = remember { mutableStateOf("") }
    // Null means no start time has been chosen yet.
    val startTime = remember { mutableStateOf<LocalDateTime?>(null) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val idempotencyKey = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // After an input change the request counts as a new one: fresh idempotency key, cleared error.
    fun changed() {
        idempotencyKey.value = UUID.randomUUID().toString()
        error.value = null
    }

    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        confirmButton = { CallLogDialogConfirm(scope, api, onSessionExpired, onCreated, saving, duration, startTime, error, direction, toNumber, fromNumber, contactId, companyId, disposition, idempotencyKey) },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving.value) { CallLogDialogDismiss() } },
        title = { CallLogDialogTitle() },
        text     = { CallLogDialogContent(context, isValid, saving, direction, idempotencyKey, error, toNumber, fromNumber, contactId, companyId, disposition, duration, startTime) },
    )
}
