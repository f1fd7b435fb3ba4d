/*
 * Shows the workspace's safety caps, lets the user change one cap at a time through a confirmation
 * dialog, and pauses all edits while a sent change is unconfirmed. refresh and save both run on
 * the screen's coroutine scope with the network call on Dispatchers.IO. The loading and saving
 * flags make each one return early while the other is running, so only one request is in flight.
 * The held change lives in holds.safety rather than in local remembered state. It blocks editing
 * until the recovery review reloads settings and the user presses Release.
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
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SAFETY_CAPS
import ch.forwardslash.android.data.SafetyCapChange
import ch.forwardslash.android.data.SafetySettings
import ch.forwardslash.android.data.parseSafetyCaps
import ch.forwardslash.android.data.parseSafetySettings
import ch.forwardslash.android.data.safetyCapConfirmed
import ch.forwardslash.android.data.safetyCapPayload
import ch.forwardslash.android.data.retainTargetCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SafetySettingsScreen(
    api: ForwardslashApi,
    holds: SettingsMutationHolds,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Jobs launched here are cancelled when the screen leaves composition, so a result arriving
    // later never writes to this state.
    val scope = rememberCoroutineScope()
    // All local state is keyed on api, so a new api resets it to these initial values, and
    // LaunchedEffect(api) then reloads.
    var settings by remember(api) { mutableStateOf<SafetySettings?>(null) }
    val drafts = remember(api) { mutableStateMapOf<String, String>() }
    // A non-null value means a cap request was sent without a confirmed outcome, and
    // interactionEnabled stays false for as long as it is set.
    var pending by holds.safety
    var reviewedLostChange by remember(api) { mutableStateOf<SafetyCapChange?>(null) }
    // Becomes true only after a successful load, and both refresh and save clear it at their
    // start, so save never writes against settings read before the last request.
    var settingsFresh by remember(api) { mutableStateOf(false) }
    var releaseDialogOpen by remember(api) { mutableStateOf(false) }
    var confirmation by remember(api) { mutableStateOf<SafetyCapChange?>(null) }
    var loading by remember(api) { mutableStateOf(false) }
    var saving by remember(api) { mutableStateOf(false) }
    var error by remember(api) { mutableStateOf<String?>(null) }
    var notice by remember(api) { mutableStateOf<String?>(null) }

    fun refresh(reviewLostChange: Boolean = false) {
        if (loading || saving) return
        // The hold is captured before loading so it can be compared with the hold that is current
        // once the load finishes.
        val lostChange = pending
        loading = true
        error = null
        settingsFresh = false
        reviewedLostChange = null
        releaseDialogOpen = false
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    api.getSafetySettings()
                }
                // An expired session still falls through to the error branch below, because an
                // error response does not count as success.
                if (result.status == 401) onSessionExpired()
                val caps = if (result.isSuccess) parseSafetySettings(result.body) else null
                if (caps != null) {
                    settings = caps
                    settingsFresh = true
                    // Only offer the release review if the held change is still the one captured before loading.
                    if (reviewLostChange && lostChange != null && lostChange == pending) {
                        reviewedLostChange = lostChange
                        releaseDialogOpen = true
                    }
                } else {
                    // A 403 clears the cards entirely; other failures keep the last settings
                    // visible, and editing stays off because settingsFresh is false.
                    if (result.status == 403) settings = null
                    error = result.message ?: "Safety settings could not be loaded."
                }
            } finally {
                loading = false
            }
        }
    }

    fun save(change: SafetyCapChange) {
        val base = settings ?: return
        // Saving requires settings freshly loaded since the last request and no held change;
        // otherwise the click is ignored.
        if (saving || loading || !settingsFresh || pending != null) return
        // The change is held before sending, so if the outcome is never confirmed, edits stay
        // paused.
        pending = change
        saving = true
        error = null
        notice = null
        settingsFresh = false
        reviewedLostChange = null
        scope.launch {
            var refreshAfter = false
            try {
                val result = withContext(Dispatchers.IO) {
                    api.saveSafetyCap(safetyCapPayload(change))
                }
                if (result.status == 401) onSessionExpired()
                val caps = if (result.isSuccess) parseSafetyCaps(result.body) else null
                // The change counts as saved only when the body parses into a cap map and
                // safetyCapConfirmed agrees with it. Other fields of the settings, such as the
                // suppression counts, keep their values from the last load.
                if (caps != null && safetyCapConfirmed(result.body, change)) {
                    settings = base.copy(caps = caps)
                    pending = null
                    confirmation = null
                    drafts.remove(change.key)
                    notice = "Safety override saved."
                    refreshAfter = true
                } else {
                    // When retainTargetCommand rejects keeping the change, the hold is dropped.
                    // Editing still needs a manual refresh, because settingsFresh stays false.
                    if (!retainTargetCommand(result.status, result.errorCode, false)) pending = null
                    error = result.message ?: "The cap change is unconfirmed. This unkeyed request will not be replayed."
                }
            } finally {
                saving = false
            }
            // This runs after finally so that saving is already false; called earlier, refresh
            // would see saving and return without reloading.
            if (refreshAfter) refresh()
        }
    }

    /**
     * Unlimited remains explicit instead of exposing the wire-format zero as a magic value.
     */

    // Loads on first composition and again whenever api changes.
    LaunchedEffect(api) { refresh() }

    // The reload runs in review mode, so the release dialog opens only if a fresh load succeeds
    // and the same change is still held.
    val releaseHold: () -> Unit = {
        refresh(reviewLostChange = true)
    }
    // For example, after a failed load settings may be non-null while settingsFresh is false, and
    // every editor stays disabled.
    val interactionEnabled = settingsFresh && settings != null && !loading && !saving && pending == null
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Safety caps", style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = { refresh() }, enabled = !loading && !saving) { Text("Refresh caps") }
        if (loading || saving) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { FsBanner(it, true) }
        notice?.let { Text(it) }
        // This text also names the cap via SAFETY_CAPS and prints the raw value, where zero means
        // no workspace cap.
        pending?.let { held ->
            Text("Unconfirmed: ${SAFETY_CAPS[held.key]} = ${held.value}. Other edits are paused.")
            Text(
                "The captured unkeyed cap request will not be replayed. Current settings cannot prove its original outcome.",
            )
            TextButton(onClick = releaseHold, enabled = !loading && !saving) {
                Text("Open recovery review")
            }
        }
        Text("Overrides can lower platform caps. Zero removes this workspace cap; it does not stop sends. Platform and plan limits still apply.")
        settings?.let { caps ->
            SAFETY_CAPS.forEach { (key, label) ->
                val cap = caps.caps.getValue(key)
                FsCard {
                    SafetyCapEditor(
                        label = label,
                        cap = cap,
                        settings = caps,
                        key = key,
                        drafts = drafts,
                        enabled = interactionEnabled,
                        onError = { error = it },
                        onChange = { confirmation = it },
                    )
                }
            }
            FsCard {
                Text("Suppression and do-not-call", style = MaterialTheme.typography.titleMedium)
                Text("${caps.suppressionCount} suppressed email addresses · ${caps.dncCount} do-not-call numbers")
            }
        }
    }
    // Once save sets pending, interactionEnabled turns false and greys out Save, and dismissal is
    // refused while the request runs.
    confirmation?.let { change ->
        AlertDialog(
            onDismissRequest = { if (!saving) confirmation = null },
            confirmButton = {
                TextButton(onClick = { save(change) }, enabled = interactionEnabled) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { confirmation = null }, enabled = !saving) { Text("Cancel") } },
            title = { Text("Confirm cap change") },
            text = {
                Column {
                    Text(
                        "Set ${SAFETY_CAPS[change.key]} override to ${change.value}? ${
                            if (change.value == 0L) "Zero removes the workspace cap. Other limits still apply." else "The updated value applies to workspace activity."
                        }"
                    )
                    // The confirmation stays open after a failed save, so the error is shown
                    // inside the dialog as well.
                    error?.let { FsBanner(it, true) }
                }
            },
        )
    }
    // The dialog hides itself once the hold is cleared, even if releaseDialogOpen is still true.
    if (releaseDialogOpen && pending != null) {
        AlertDialog(
            onDismissRequest = { releaseDialogOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val held = pending
                        if (held != null && held == reviewedLostChange && settingsFresh && !saving && !loading) {
                            // These lines run only if the held change still equals the reviewed
                            // one and settings are fresh, so a stale click does nothing. Otherwise
                            // they drop the hold without replaying it and reload the settings.
                            pending = null
                            confirmation = null
                            releaseDialogOpen = false
                            error = null
                            notice = null
                            refresh()
                        }
                    },
                    enabled = !loading && !saving,
                ) { Text("Release") }
            },
            dismissButton = { TextButton(onClick = { releaseDialogOpen = false }) { Text("Keep paused") } },
            title = { Text("Release paused edit?") },
            text = { Text("The unconfirmed cap change will not be replayed.") },
        )
    }
}

internal fun capLabel(value: Long): String = if (value == 0L) "No cap" else value.toString()
