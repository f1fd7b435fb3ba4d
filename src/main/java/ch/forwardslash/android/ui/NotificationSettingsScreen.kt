/*
 * Loads a user's notification preferences from the API, saves changes to one row and channel at a
 * time, and edits an email digest locally before saving it. The state is split three ways:
 * settings holds the server copy, digest holds the editable draft, and pending holds a change that
 * has not been confirmed. The loading and busy flags block every action while a request is
 * running. load, change and saveDigest each run their request on Dispatchers.IO inside the
 * composition scope, call onSessionExpired on a 401, and clear their flag in finally. A pending
 * change locks digest editing until a retry is confirmed or load(true) discards the change.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NotificationDigest
import ch.forwardslash.android.data.NotificationSettings
import ch.forwardslash.android.data.NOTIFICATION_CHANNELS
import ch.forwardslash.android.data.PendingNotificationSetting
import ch.forwardslash.android.data.notificationChangeConfirmed
import ch.forwardslash.android.data.notificationChangePayload
import ch.forwardslash.android.data.notificationDigestPayload
import ch.forwardslash.android.data.notificationSettingLabel
import ch.forwardslash.android.data.parseNotificationSettings
import ch.forwardslash.android.data.validSettingsTimezone

import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NotificationSettingsScreen(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Every state holder is keyed on api, so passing a different api instance resets the whole
    // screen.
    // The holders are shared with each row (NotificationRowContent) and with change below.
    val settingsState = remember(api) { mutableStateOf<NotificationSettings?>(null) }
    var settings by settingsState
    var digest by remember(api) { mutableStateOf<NotificationDigest?>(null) }
    val pendingState = remember(api) { mutableStateOf<PendingNotificationSetting?>(null) }
    var pending by pendingState
    val loadingState = remember(api) { mutableStateOf(false) }
    var loading by loadingState
    val busyState = remember(api) { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember(api) { mutableStateOf<String?>(null) }
    var error by errorState
    val noticeState = remember(api) { mutableStateOf<String?>(null) }
    var notice by noticeState
    // A plain load keeps an existing digest draft, so a refresh does not discard unsaved edits.
    // With restore set, it replaces the draft with the server value and drops the pending change.
    fun load(restore: Boolean = false) {
        // The flag is set before launch, so a second tap or a concurrent change returns early
        // instead of starting an overlapping request.
        if (loading || busy) return; loading = true; error = null; scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { loadNotificationPreferencesResponse(api) }
                // There is no return here, so a 401 still falls through and ends with an error
                // message set.
                if (response.status == 401) onSessionExpired()
                val loaded = if (response.isSuccess) parseNotificationSettings(response.body) else null
                if (loaded != null) {
                    settings = loaded
                    // For example, if the user drafted a weekly cadence and the server says daily,
                    // a Refresh keeps weekly, but Restore resets the draft to daily.
                    if (digest == null || restore) digest = loaded.digest
                    if (restore) pending = null
                } else error = response.message ?: "Notification preferences could not be loaded."
            } finally {
                loading = false
            }
        }
    }
    fun saveDigest() {
        // A pending row change blocks digest saves until it is resolved.
        val current = digest ?: return; if (busy || loading || pending != null) return
        val payload = runCatching { notificationDigestPayload(current) }.getOrElse { error = it.message; return }
        busy = true; error = null; notice = null; scope.launch {
            try {
                val response = withContext(Dispatchers.IO) { saveMentionDigestPreferences(api, payload) }
                if (response.status == 401) onSessionExpired()
                val saved = if (response.isSuccess) parseNotificationSettings(response.body) else null
                // The save counts only if the server echoes exactly the draft that was sent.
                // Otherwise settings stay as they were and the draft is kept.
                if (saved != null && saved.digest == current) { settings = saved; digest = saved.digest; notice = "Email digest preferences saved." }
                else error = response.message ?: "The digest preference could not be confirmed. Your values remain here."
            } finally {
                busy = false
            }
        }
    }
    // The first load runs once per api instance.
    LaunchedEffect(api) { load() }
    // Reading the state into locals lets the null checks below smart-cast for the rest of this
    // composition.
    val current = settings; val digestState = digest; val enabled = !loading && !busy
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
    ) {
        Text("Notifications", style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = { load() }, enabled = enabled) { Text("Refresh") }
        if (loading || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { FsBanner(it, true) }
        notice?.let { Text(it) }
        pending?.let {
            Text("Unsaved: ${notificationSettingLabel(it.row.id, it.row.group)} · ${NOTIFICATION_CHANNELS[it.channel]}")
            Row(horizontalArrangement = Arrangement.Start) {
                // Retry passes the same pending value, and change re-resolves its row against the
                // settings as they are now.
                TextButton(onClick = { change(scope, settingsState, loadingState, busyState, errorState, pendingState, noticeState, onSessionExpired, api, it) }, enabled = enabled) { Text("Retry save") }
                TextButton(onClick = { load(true) }, enabled = enabled) { Text("Restore saved preferences") }
            }
        }
        if (current != null) {
            if (current.groups.isEmpty() && current.events.isEmpty()) FsEmptyState("No notification preferences", "The workspace returned no notification settings.")
            if (current.groups.isNotEmpty()) Text("Notification groups", style = MaterialTheme.typography.titleMedium)
            (current.groups + current.events).forEach {
                // Each row gets setters for settings, error and notice, along with the shared
                // scope and flags, so row-level actions update this screen's state.
                FsCard { NotificationRowContent(it, pendingState, settingsState, loadingState, busyState, errorState, noticeState, scope, api, onSessionExpired, enabled) }
            }
        }
        if (digestState != null) FsCard {
            Text("Email digest", style = MaterialTheme.typography.titleMedium)
            // Choosing a cadence only edits the local draft. Nothing reaches the server until Save
            // digest is pressed.
            SettingsChoice("Cadence", digestState.cadence.replaceFirstChar { it.uppercase() }, listOf("off" to "Off","hourly" to "Hourly","daily" to "Daily","weekly" to "Weekly"), enabled && pending == null) { digest = digestState.copy(cadence = it) }
            // Hour and timezone are shown only for daily or weekly. Their values stay in the draft
            // when the cadence is hourly or off.
            if (digestState.cadence in setOf("daily", "weekly")) {
                // Keys are the plain numbers 0 to 23, so toInt always succeeds. The label pads the
                // hour, so 7 shows as 07:00.
                SettingsChoice("Hour", "%02d:00".format(digestState.hour), (0..23).map { it.toString() to "%02d:00".format(it) }, enabled && pending == null) { digest = digestState.copy(hour = it.toInt()) }
                // The choices are the zone IDs known to the platform, kept only where
                // validSettingsTimezone accepts them and sorted alphabetically.
                SettingsChoice("Timezone", digestState.timezone, ZoneId.getAvailableZoneIds().filter { validSettingsTimezone(it) }.sorted().map { it to it }, enabled && pending == null) { digest = digestState.copy(timezone = it) }
            }
            // The save button is enabled only when the draft differs from the digest in the loaded
            // settings and no row change is pending.
            FsButton("Save digest", ::saveDigest, busy, enabled && pending == null && (digestState != settings?.digest))
        }
    }
}

/**
 * Saves one row and channel; the row is resolved again in the latest settings. Shared by the rows'
 * switches and the screen's retry button.
 */
internal fun change(
    scope: CoroutineScope,
    settingsState: MutableState<NotificationSettings?>,
    loadingState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    pendingState: MutableState<PendingNotificationSetting?>,
    noticeState: MutableState<String?>,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
    setting: PendingNotificationSetting,
) {
    var settings by settingsState
    val loading by loadingState
    var busy by busyState
    var error by errorState
    var pending by pendingState
    var notice by noticeState
    val current = settings ?: return; if (loading || busy) return
    // The row is looked up again by id in the latest settings, so a retry sends the current
    // version of that row. If the row has disappeared, nothing happens.
    val row = (if (setting.row.group) current.groups else current.events).firstOrNull { it.id == setting.row.id } ?: return
    val updated = setting.copy(row = row)
    // The payload is built before any state changes, so a failure here only records the
    // message and returns without setting busy or pending.
    val payload = runCatching { notificationChangePayload(updated) }.getOrElse { error = it.message; return }
    pending = updated; busy = true; error = null; notice = null; scope.launch {
        try {
            val response = withContext(Dispatchers.IO) { saveNotificationPreferencesResponse(api, payload) }
            if (response.status == 401) onSessionExpired()
            val refreshed = if (response.isSuccess) parseNotificationSettings(response.body) else null
            // Newer settings are stored even when the change is not confirmed, so a retry
            // after a conflict resolves the refreshed row.
            if (refreshed != null) settings = refreshed
            if (response.isSuccess && notificationChangeConfirmed(response.body, updated)) {
                pending = null; notice = "Notification preference saved."
            } else {
                // Only the first result's reason is read, and only the value "conflict"
                // selects the conflict text. A server message overrides both texts.
                val reason = response.body?.optJSONObject("data")?.optJSONArray("results")?.optJSONObject(0)?.optString("reason")
                error = response.message ?: if (reason == "conflict") {
                    "This preference changed. Your choice is unsaved; retry with the current version or restore saved preferences."
                } else {
                    "This preference was not confirmed. Your choice remains unsaved; retry or restore saved preferences."
                }
            }
        } finally {
            busy = false
        }
    }
}
