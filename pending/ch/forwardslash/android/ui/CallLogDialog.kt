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
    var direction by remember { mutableStateOf("") }
    var isValid by remember { mutableStateOf(false) }
    var toNumber by remember { mutableStateOf("") }
    var fromNumber by remember { mutableStateOf("") }
    var contactId by remember { mutableStateOf("") }
    var companyId by remember { mutableStateOf("") }
    var disposition by remember { mutableStateOf("") }
    var duration by remember { mutableStateOf("") }
    // Null means no start time has been chosen yet.
    var startTime by remember { mutableStateOf<LocalDateTime?>(null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var idempotencyKey by remember { mutableStateOf(UUID.randomUUID().toString()) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // After an input change the request counts as a new one: fresh idempotency key, cleared error.
    fun changed() {
        idempotencyKey = UUID.randomUUID().toString()
        error = null
    }

    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = { CallLogDialogConfirm(scope, api, onSessionExpired, onCreated, saving, duration, startTime, error, direction, toNumber, fromNumber, contactId, companyId, disposition, idempotencyKey) },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { CallLogDialogDismiss() } },
        title = { CallLogDialogTitle() },
        text     = { CallLogDialogBody(context, isValid, saving, direction, idempotencyKey, error, toNumber, fromNumber, contactId, companyId, disposition, duration, startTime) },
    )
}
