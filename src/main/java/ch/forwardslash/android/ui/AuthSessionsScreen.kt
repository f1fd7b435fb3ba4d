/*
 * Lists the account's sign-in sessions (SecuritySettingsScreen's onOpenSessions) and revokes one
 * after a confirmation. The list comes from ownAuthSessions through parseAuthSessions; a revoke
 * keeps its idempotency key while its outcome is unknown, so a retry resends the same request,
 * and reloads the list when it is confirmed. The current session is shown but cannot be revoked
 * here (sign out does that).
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.AuthSessionActivity
import ch.forwardslash.android.data.AuthSessionsResult
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.parseAuthSessions
import ch.forwardslash.android.data.retainTargetCommand
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * load and revoke share the loading and busy flags, so neither one starts while the other is
 * running. Every piece of state is remembered per api, so a new api starts with an empty list and
 * no retained keys. A confirmed revoke clears the dialog and, since no error was set, reloads the
 * list.
 */
@Composable
fun AuthSessionsScreen(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // This stays null until a load succeeds, which keeps "not loaded yet" apart from an empty
    // list.
    var sessions by remember(api) { mutableStateOf<List<AuthSessionActivity>?>(null) }
    var loading by remember(api) { mutableStateOf(false) }
    var busy by remember(api) { mutableStateOf(false) }
    var error by remember(api) { mutableStateOf<String?>(null) }
    var notice by remember(api) { mutableStateOf<String?>(null) }
    var confirm by remember(api) { mutableStateOf<AuthSessionActivity?>(null) }
    // Session id -> idempotency key, kept while that revoke's outcome is unknown.
    val keys = remember(api) { mutableMapOf<String, String>() }

    fun load() {
        // This also blocks the reload after a revoke until busy has been cleared.
        if (loading || busy) return
        loading = true
        error = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.ownAuthSessions() }
                // A 401 reports the expiry but still parses the response, so the failure message
                // is still shown.
                if (response.status == 401) onSessionExpired()
                when (val result = parseAuthSessions(response)) {
                    is AuthSessionsResult.Ready -> sessions = result.sessions
                    is AuthSessionsResult.Failed -> error = result.message
                }
            } finally {
                loading = false
            }
        }
    }

    fun revoke(session: AuthSessionActivity) {
        if (loading || busy) return
        // recovering is true when an earlier attempt for this session left its key behind because
        // its outcome was unknown.
        val recovering = keys.containsKey(session.id)
        // The retained key is reused, so a retry resends the same request rather than a new one.
        val key = keys.getOrPut(session.id) { UUID.randomUUID().toString() }
        busy = true
        error = null
        notice = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.revokeOwnAuthSession(session.id, key) }
                if (response.status == 401) onSessionExpired()
                // The revoke counts only when the reply succeeded and its data id matches the
                // session that was asked for.
                val revoked = response.isSuccess && response.body?.optJSONObject("data")?.opt("id") == session.id
                // The key is dropped when retainTargetCommand returns false; otherwise it is kept
                // for the next attempt.
                if (!retainTargetCommand(response.status, response.errorCode, revoked, recovering)) keys.remove(session.id)
                if (revoked) {
                    confirm = null
                    notice = "Session revoked on ${session.device}."
                } else {
                    // The dialog stays open on failure, so pressing Revoke again retries with the
                    // kept key.
                    error = response.message ?: "The revoke could not be confirmed. Retry to check the same request."
                }
            } finally {
                busy = false
            }
            // This runs after busy is reset in finally, so load's guard passes. A failed revoke
            // sets error and skips the reload.
            if (error == null) load()
        }
    }

    // The list loads when the screen first appears and again for each new api.
    LaunchedEffect(api) { load() }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Sessions", style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = onBack) { Text("Back to security") }
        TextButton(onClick = { load() }, enabled = !loading && !busy) { Text("Refresh") }
        if (loading || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { FsBanner(it, isError = true) }
        notice?.let { Text(it) }
        sessions?.let { list ->
            if (list.isEmpty()) FsEmptyState("No sessions", "No sign-in sessions were active in the last 30 days.")
            list.forEach { session ->
                FsCard {
                    Text("${session.device} · ${session.browser}", style = MaterialTheme.typography.titleMedium)
                    Text("${session.operatingSystem} · ${if (session.current) "This session" else session.status}")
                    Text("Signed in ${session.createdAt}" + (session.lastSeenAt?.let { " · last seen $it" } ?: ""))
                    // Only other sessions that are still active get a Revoke button.
                    if (!session.current && session.status == "active") {
                        TextButton(onClick = { confirm = session }, enabled = !loading && !busy) { Text("Revoke") }
                    }
                }
            }
        }
    }
    // While a revoke is running, the dialog cannot be dismissed and both buttons are disabled.
    confirm?.let { session ->
        AlertDialog(
            onDismissRequest = { if (!busy) confirm = null },
            title = { Text("Revoke this session?") },
            text = { Text("${session.device} · ${session.browser} will be signed out.") },
            confirmButton = { TextButton(onClick = { revoke(session) }, enabled = !busy) { Text("Revoke session") } },
            dismissButton = { TextButton(onClick = { confirm = null }, enabled = !busy) { Text("Cancel") } },
        )
    }
}
