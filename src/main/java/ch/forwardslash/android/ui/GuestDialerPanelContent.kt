/*
 * Renders the form for setting up a guest dialer link: a label, a list, an optional campaign
 * script and an expiry date and time, plus an error banner. The caller owns every MutableState,
 * and this composable only writes user choices into them. Choosing a list clears the campaign, so
 * a campaign tied to another list cannot stay selected. Both pickers start from `local` and write
 * the result to `expiryLocal` as an ISO-8601 string, while the two buttons label themselves from
 * `local`.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.GuestDialerAccess
import java.time.LocalDateTime
import java.time.ZoneId

@Composable
internal fun GuestDialerPanelContent(
    name: MutableState<String>,
    enabled: Boolean,
    access: GuestDialerAccess,
    listId: MutableState<String>,
    campaignId: MutableState<String>,
    context: Context,
    expiryLocal: MutableState<String>,
    local: LocalDateTime,
    error: MutableState<String?>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "The server builds a dial queue from this list and applies consent, " +
                "do-not-call and number checks. Calling hours are checked when a " +
                "guest takes action. Creating the link does not place a call.",
        )
        OutlinedTextField(
            value = name.value,
            onValueChange = {
                name.value = it.take(120)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text("Guest label (optional)") },
        )
        // Null when no list is chosen yet or the stored id matches no list, which shows the
        // "Choose a list" placeholder.
        val selectedList = access.lists.firstOrNull { it.id == listId.value }
        SettingsChoice(
            "List",
            selectedList?.name ?: "Choose a list",
            access.lists.map { list ->
                list.id to (list.name ?: "Unnamed ${list.entity} list")
            },
            enabled,
        ) {
            listId.value = it
            // A campaign picked for the old list may be filtered out under the new list, so the
            // choice resets to none.
            campaignId.value = ""
        }
        val visibleCampaigns = access.campaigns.filter {
            // Campaigns with no listId are offered for every list.
            it.listId == null || it.listId == listId.value
        }
        SettingsChoice(
            "Campaign script",
            visibleCampaigns.firstOrNull { it.id == campaignId.value }?.name
                ?: when {
                    // The empty id means no campaign; a non-empty id missing from the filtered
                    // campaigns shows as unavailable.
                    campaignId.value.isEmpty() -> "No campaign"
                    else -> "Unavailable campaign"
                },
            listOf("" to "No campaign") +
                visibleCampaigns.map {
                    it.id to "${it.name} · ${it.status}"
                },
            enabled,
        ) { campaignId.value = it }
        Text(
            "Expiry uses the device zone: ${ZoneId.systemDefault().id}. " +
                "Choose more than five minutes and at most 90 days.",
        )
        TextButton(
            onClick = { openDatePicker(context, local, expiryLocal) },
            enabled = enabled,
        ) { Text("Date: ${local.toLocalDate()}") }
        TextButton(
            onClick = { openTimePicker(context, local, expiryLocal) },
            enabled = enabled,
        ) { Text("Time: ${local.toLocalTime()}") }
        // The banner appears only while an error message is set.
        error.value?.let { FsBanner(it, true) }
    }
}

// Replaces the date part of the expiry, keeping the current time of day.
private fun openDatePicker(context: Context, local: LocalDateTime, expiryLocal: MutableState<String>) {
    DatePickerDialog(
        context,
        { _, year, month, dayOfMonth ->
            expiryLocal.value = local.withYear(year).withMonth(month + 1).withDayOfMonth(dayOfMonth).toString()
        },
        local.year,
        local.monthValue - 1,
        local.dayOfMonth,
    ).show()
}

// Replaces the time of day of the expiry, keeping the current date.
private fun openTimePicker(context: Context, local: LocalDateTime, expiryLocal: MutableState<String>) {
    TimePickerDialog(
        context,
        { _, hour, minute ->
            expiryLocal.value = local.withHour(hour).withMinute(minute).toString()
        },
        local.hour,
        local.minute,
        true,
    ).show()
}
