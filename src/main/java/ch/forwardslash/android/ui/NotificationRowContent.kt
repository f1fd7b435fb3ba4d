/*
 * Renders one notification settings row as a title followed by a label, an optional reason and a
 * switch for each entry of NOTIFICATION_CHANNELS. Toggling a switch builds a
 * PendingNotificationSetting for that row and channel and passes it, with the shared states, to
 * change. While a pending change targets a cell, its value is shown in place of the stored one,
 * and any pending change locks every switch.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NOTIFICATION_CHANNELS
import ch.forwardslash.android.data.NotificationSettings
import ch.forwardslash.android.data.NotificationSettingsRow
import ch.forwardslash.android.data.PendingNotificationSetting
import ch.forwardslash.android.data.notificationSettingLabel

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.NotificationRowContent(
    row: NotificationSettingsRow,
    pending: MutableState<PendingNotificationSetting?>,
    settings: MutableState<NotificationSettings?>,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    enabled: Boolean
) {
    Text(notificationSettingLabel(row.id, row.group), style = MaterialTheme.typography.titleMedium)
    // Every row must hold a cell for each channel, since getValue throws when the key is missing.
    NOTIFICATION_CHANNELS.forEach { (channel, label) ->
        val cell = row.cells.getValue(channel)
        // The pending change only applies when it targets this exact row and channel
        val current = pending.value?.takeIf { it.row.id == row.id && it.row.group == row.group && it.channel == channel }
        // The lambda parameter is the switch's new checked value, not the outer enabled flag;
        // remember keeps one callback until a key changes.
        val saveChange = remember(settings, loading, busy, error, pending, notice, scope, api, onSessionExpired, row, channel) {
            { enabled: Boolean ->
                change(scope, settings, loading, busy, error, pending, notice, onSessionExpired, api, PendingNotificationSetting(row, channel, enabled))
            }
        }
        // Top alignment keeps the switch level with the label when a reason adds a second line.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // The weight gives the text all width left over, pushing the switch to the row's end.
            Column(Modifier.weight(1f)) {
                Text(label)
                // The reason line is drawn only when the cell has one.
                cell.reason?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
            // All switches stay locked while any change is still being saved
            Switch(
                checked = current?.enabled ?: cell.enabled,
                onCheckedChange = saveChange,
                enabled = enabled && pending.value == null && cell.available && !cell.mandatory
            )
        }
    }
}
