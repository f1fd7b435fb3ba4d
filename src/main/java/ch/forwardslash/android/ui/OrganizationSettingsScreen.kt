/*
 * Shows a workspace's organization settings as editable cards grouped by section, and saves one
 * setting per command. load fetches the settings registry and then the current values on the IO
 * dispatcher, combines them with parseOrganizationSettings and fills the drafts map. save
 * validates a draft into a PendingOrganizationSetting with a fresh command key; keys starting with
 * "security." go through a confirmation dialog before reaching write. write sends the payload and
 * adopts the returned values only once the server confirms the change. The loading, busy and
 * pending flags are shared gates, so while any of them is set, other loads, saves and edits are
 * blocked.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.OrganizationSettingDefinition
import ch.forwardslash.android.data.OrganizationSettings
import ch.forwardslash.android.data.PendingOrganizationSetting
import ch.forwardslash.android.data.canChangeOrganizationSetting
import ch.forwardslash.android.data.organizationSettingConfirmed
import ch.forwardslash.android.data.organizationSettingPayload
import ch.forwardslash.android.data.organizationSettingValue
import ch.forwardslash.android.data.parseOrganizationSettings
import ch.forwardslash.android.data.parseOrganizationValues
import ch.forwardslash.android.data.retainTargetCommand

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun OrganizationSettingsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    // Every state holder is keyed on api and workspaceId, so switching either one discards loaded
    // settings, drafts, pending commands and messages.
    var settings by remember(api, workspaceId) { mutableStateOf<OrganizationSettings?>(null) }
    // Field text per definition key; it outlives Reload so unsaved edits are kept, and only a
    // first load, a confirmed write or Refresh values overwrites it.
    val drafts = remember(api, workspaceId) { mutableStateMapOf<String, String>() }
    // The single unconfirmed setting command; while non-null, save and Refresh values are refused
    // and write accepts only this same command again.
    var pending by remember(api, workspaceId) { mutableStateOf<PendingOrganizationSetting?>(null) }
    // Candidate held while the security dialog is open; nothing is sent until the dialog confirms
    // it.
    var securityConfirmation by remember(api, workspaceId) { mutableStateOf<PendingOrganizationSetting?>(null) }
    var loading by remember(api, workspaceId) { mutableStateOf(false) }
    var busy by remember(api, workspaceId) { mutableStateOf(false) }
    var error by remember(api, workspaceId) { mutableStateOf<String?>(null) }
    var notice by remember(api, workspaceId) { mutableStateOf<String?>(null) }

    fun load(replaceDrafts: Boolean = false) {
        // Refusing to start while loading or busy means two loads never overlap, and a load never
        // races a write in progress.
        if (loading || busy) return
        loading = true
        error = null
        // Load the settings registry and the current values, then combine them.
        scope.launch {
            try {
                val registry = withContext(Dispatchers.IO) { fetchSettingsRegistry(api, workspaceId) }
                // A 401 reports session expiry and then falls through to the normal failure
                // handling below.
                if (registry.status == 401) onSessionExpired()
                if (!registry.isSuccess) {
                    error = registry.message ?: "Organization settings could not be loaded."
                    return@launch
                }
                val values = withContext(Dispatchers.IO) { fetchSettingsValues(api, workspaceId) }
                if (values.status == 401) onSessionExpired()
                val result = if (values.isSuccess) {
                    parseOrganizationSettings(registry.body, values.body)
                } else {
                    null
                }
                // Null means either the values request failed or the two bodies could not be
                // combined; when the message is absent, the fallback text is shown.
                if (result == null) {
                    error = values.message ?: "Organization settings could not be confirmed."
                    return@launch
                }
                settings = result
                // Because && binds tighter than ||, drafts are reseeded on the first load (empty
                // map) or on Refresh values when no command is pending; secret fields are seeded
                // with "" so stored credentials never appear in a field.
                if (drafts.isEmpty() || replaceDrafts && pending == null) {
                    drafts.clear()
                    result.definitions.forEach { definition ->
                        drafts[definition.key] = if (definition.secret) "" else result.values[definition.key]?.value?.toString().orEmpty()
                    }
                }
            } finally {
                // Runs after early returns and exceptions too, so the screen cannot stay stuck in
                // the loading state.
                loading = false
            }
        }
    }

    // Performs the initial load and restarts it whenever the api or workspace changes.
    LaunchedEffect(api, workspaceId) { load() }

    fun write(setting: PendingOrganizationSetting) {
        val current = settings ?: return
        // Only one command may be pending at a time; passing the pending command itself is
        // allowed, and that case counts as continuing, as when Retry is pressed.
        if (busy || loading || pending != null && pending != setting) return
        val continuing = pending == setting
        val payload = try {
            // Payload errors leave all state untouched, including pending, and show the exception
            // message.
            organizationSettingPayload(setting, current.role)
        } catch (throwable: Throwable) {
            error = throwable.message
            return
        }
        // Marking pending and busy before launching blocks any other save or load while the
        // request is in flight.
        pending = setting
        busy = true
        error = null
        notice = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { saveOrganizationSetting(api, workspaceId, payload, setting) }
                if (response.status == 401) onSessionExpired()
                // Only adopt the response after the server confirms the requested field changed.
                val confirmed = response.isSuccess && organizationSettingConfirmed(response.body, setting)
                val values = if (response.isSuccess) parseOrganizationValues(response.body) else null
                if (confirmed && values != null) {
                    // Keeps the registry and role from the last load and replaces only the values.
                    settings = current.copy(values = values)
                    // The saved field's draft is reset to the server's stored value; secret drafts
                    // are cleared instead.
                    drafts[setting.definition.key] =
                        if (setting.definition.secret) "" else values[setting.definition.key]?.value?.toString().orEmpty()
                    pending = null
                    notice = "${setting.definition.label} saved."
                } else {
                    // The user's entry stays in the drafts; the pending command is kept
                    // only when retainTargetCommand says it may still apply.
                    if (!retainTargetCommand(
                            response.status,
                            response.errorCode,
                            confirmed && values != null,
                            continuing
                        )
                    ) {
                        pending = null
                    }
                    error = response.message
                        ?: "This setting change could not be confirmed. Your entered value remains here."
                }
            } finally {
                // Cleared in finally so the form is re-enabled even if the request throws.
                busy = false
            }
        }
    }

    fun save(definition: OrganizationSettingDefinition) {
        // Refused while a command is pending, so an unconfirmed change must be retried or cleared
        // before another field can be saved.
        if (busy || loading || pending != null) return
        val value = try {
            // A missing draft is validated as an empty string; a validation error shows its
            // message and nothing is sent.
            organizationSettingValue(definition, drafts[definition.key].orEmpty())
        } catch (throwable: Throwable) {
            error = throwable.message
            return
        }
        // The command key is created only after local validation succeeds.
        val setting = PendingOrganizationSetting(definition, value, UUID.randomUUID().toString())
        // For example, a "security.mfa" key opens the dialog, while a "brand.name" key is written
        // at once.
        if (definition.key.startsWith("security.")) {
            securityConfirmation = setting
        } else {
            write(setting)
        }
    }

    // Buttons and fields are enabled only when neither a load nor a write is running.
    val idle = !loading && !busy

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Organization settings", style = MaterialTheme.typography.headlineSmall)
        Text("These settings apply to the current workspace. Each Save changes one setting.")
        Row {
            // Reload keeps the user's drafts; Refresh values replaces them with stored values and
            // is disabled while a command is pending.
            TextButton(onClick = { load() }, enabled = idle) { Text("Reload") }
            TextButton(onClick = { load(replaceDrafts = true) }, enabled = idle && pending == null) {
                Text("Refresh values")
            }
        }
        if (loading || busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error?.let { FsBanner(it, true) }
        notice?.let { Text(it) }
        pending?.let {
            Text("Unconfirmed change: ${it.definition.label}. Retry unchanged to check the same request.")
            // Passes the pending object itself, so write treats it as continuing rather than as a
            // new command.
            TextButton(onClick = { write(it) }, enabled = idle) {
                Text("Retry")
            }
        }

        settings?.let { loaded ->
            Text("Your workspace role: ${loaded.role.replaceFirstChar(Char::uppercase)}", style = MaterialTheme.typography.bodySmall)
            if (loaded.definitions.isEmpty()) {
                FsEmptyState("No organization settings", "The workspace returned an empty settings registry.")
            }
            val titles = mapOf(
                "brand" to "Brand",
                "sending" to "Sending defaults",
                "locale" to "Language, timezone and currency",
                "campaigns" to "Campaigns",
                "security" to "Workspace security",
                "integrations" to "Integrations"
            )
            // Groups appear in the order each is first met in the definitions; group names missing
            // from titles fall back to "Workspace settings".
            val grouped = loaded.definitions.groupBy { it.group }
            grouped.forEach { (group, definitions) ->
                Text(titles[group] ?: "Workspace settings", style = MaterialTheme.typography.titleMedium)
                definitions.forEach { definition ->
                    val item = loaded.values.getValue(definition.key)
                    val busyField = pending != null
                    // Editing needs an idle screen, no pending command and a role that
                    // canChangeOrganizationSetting accepts.
                    val allowed = idle && !busyField && canChangeOrganizationSetting(loaded.role, definition)
                    val draft = drafts[definition.key].orEmpty()
                    FsCard {
                        Text(definition.label, style = MaterialTheme.typography.titleMedium)
                        Text(
                            if (definition.secret) "Credential stored value: hidden" else "Stored value: ${item.value ?: ""}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The reason shown checks a running load first, then a running or pending
                        // command, and only then names the role as the cause.
                        if (!allowed) {
                            Text(
                                when {
                                    loading -> "Reload is running. Wait before editing this setting."
                                    busy || busyField -> "Another settings command is in progress. Wait for a confirmed result before editing."
                                    else -> "Your workspace role cannot change this setting."
                                },
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        OutlinedTextField(
                            value = draft,
                            onValueChange = { input -> drafts[definition.key] = input },
                            label = { Text(definition.label) },
                            singleLine = true,
                            enabled = allowed,
                            modifier = Modifier.fillMaxWidth(),
                            visualTransformation = if (definition.secret) PasswordVisualTransformation() else VisualTransformation.None
                        )
                        Button(onClick = { save(definition) }, enabled = allowed) {
                            Text(if (definition.secret) "Replace ${definition.label}" else "Save ${definition.label}")
                        }
                    }
                }
            }
            SettingsExportPanel(api, "workspace", loaded.role == "owner", onSessionExpired)
        }
    }

    // Confirming clears the dialog before calling write, and the button is enabled only when idle
    // with nothing pending; Cancel or dismissal drops the candidate and its command key.
    securityConfirmation?.let { candidate ->
        AlertDialog(
            onDismissRequest = { securityConfirmation = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        securityConfirmation = null
                        write(candidate)
                    },
                    enabled = idle && pending == null
                ) { Text("Save ${candidate.definition.label}") }
            },
            dismissButton = { TextButton(onClick = { securityConfirmation = null }) { Text("Cancel") } },
            title = { Text("Change workspace security?") },
            text = { Text("Save ${candidate.definition.label}? This changes the security policy for the current workspace.") }
        )
    }
}
