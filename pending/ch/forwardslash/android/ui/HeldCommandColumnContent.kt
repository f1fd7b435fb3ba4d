/*
 * Renders a card for a held command: a heading from its action, its original title or kind with
 * its source, every payload field except kind, then a retry button when the command can be
 * replayed and a library-reload button. Both buttons pass the shared state holders to the write or
 * load helper and stay disabled while the state is loading or busy.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeTemplateCommand
import ch.forwardslash.android.data.NativeTemplateReview
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Card content for a captured request whose outcome is unknown.
@Composable
internal fun ColumnScope.HeldCommandColumnContent(
    command: NativeTemplateCommand,
    state: TemplateSettingsState,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    confirmation: MutableState<NativeTemplateReview?>,
    reload: MutableState<Int>,
    releaseOpen: MutableState<Boolean>
) {
    Text(
        text = "Unconfirmed ${command.action} request",
        style = MaterialTheme.typography.titleMedium
    )
    // Falls back to "New <kind>" when the command has no original.
    Text("${command.original?.title ?: "New ${command.kind}"} · ${command.source}")
    Text("The original values are frozen. A refreshed library does not prove whether the request finished.")
    // Nothing is listed when payload is null; a non-null payload must parse as a JSON object,
    // since JSONObject throws otherwise.
    command.payload?.let { payload ->
        val json = JSONObject(payload)
        json.keys().asSequence()
            .filter { it != "kind" }
            .forEach { key ->
                val value = json.getString(key)
                // Long values are shortened for display only.
                Text("$key: ${if (value.length > 600) value.take(600) + "… (full captured value retained)" else value}")
            }
    }
    if (command.canReplay) {
        // Remembered so one lambda is reused across recompositions until a keyed input changes;
        // the command is passed so the write resends it.
        val retry = remember(state, scope, api, onSessionExpired, workspaceId, command) {
            {
                writeTemplateSettings(
                    state,
                    scope,
                    confirmation,
                    onSessionExpired,
                    workspaceId,
                    api,
                    reload,
                    command
                )
            }
        }
        TextButton(
            onClick = retry,
            enabled = !state.loading && !state.busy
        ) {
            Text("Retry original action")
        }
    } else {
        Text("This endpoint does not support retry keys. The captured request will not be resent.")
    }
    // Unlike retry, this passes releaseOpen and a true flag instead of the command, and is not
    // keyed on the command.
    val refresh = remember(state, scope, api, onSessionExpired, workspaceId) {
        {
            loadTemplateSettings(
                state,
                scope,
                confirmation,
                onSessionExpired,
                workspaceId,
                api,
                releaseOpen,
                true
            )
        }
    }
    TextButton(
        onClick = refresh,
        enabled = !state.loading && !state.busy
    ) {
        Text("Reload library")
    }
}
