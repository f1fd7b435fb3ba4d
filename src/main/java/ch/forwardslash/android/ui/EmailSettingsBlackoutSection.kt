/*
 * Renders the blackout-date part of the email settings screen: the list of dates with remove
 * buttons, a date picker to add one, and a save button. Edits are written through setBlackout into
 * the blackout holder. The displayed list is the override when blackoutOverride returns non-null,
 * otherwise data.blackout. Saving turns the displayed list into a payload and passes it to propose
 * as a "set_blackout" command, with errors routed to setError.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ch.forwardslash.android.data.CrmEmailSettings
import ch.forwardslash.android.data.EmailSettingsCommand
import ch.forwardslash.android.data.emailBlackoutPayload
import java.time.LocalDate

internal class EmailSettingsBlackoutSection(
    private val data: CrmEmailSettings,
    private val context: Context,
    private val blackout: MutableState<List<String>?>,
    private val enabled: Boolean,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val pending: MutableState<EmailSettingsCommand?>,
    private val viewerUserId: MutableState<String>,
    private val confirmation: MutableState<EmailSettingsCommand?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("Blackout dates", style = MaterialTheme.typography.titleMedium)
        Text("Workspace sends and bookings avoid these calendar dates.")
        // Local edits take precedence; with no override the loaded settings are shown.
        val current = blackoutOverride(blackout) ?: data.blackout
        if (current.isEmpty()) Text("No blackout dates.")
        current.forEach { day ->
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.Top,
            ) {
                Text(day)
                // Filtering drops every entry equal to day, so a duplicated date disappears in one
                // click.
                TextButton(
                    { setBlackout(blackout, current.filterNot { it == day }) },
                    Modifier,
                    enabled,
                ) { Text("Remove") }
            }
        }
        // The callback rereads the override when a date is picked instead of capturing current, so
        // it builds on the latest list even if the lambda was remembered earlier.
        val openPicker = remember(context, blackout, data) {
            {
                val today = LocalDate.now()
                // The picker opens on today; monthValue - 1 converts to the dialog's zero-based
                // months, e.g. March (3) becomes 2.
                DatePickerDialog(
                    context,
                    { _, y, m, d ->
                        // DatePickerDialog reports zero-based months.
                        val selected = LocalDate.of(y, m + 1, d).toString()
                        // distinct makes re-adding an existing date a no-op. LocalDate.toString
                        // gives ISO year-month-day strings, so text sorting puts four-digit-year
                        // dates in calendar order.
                        setBlackout(
                            blackout,
                            ((blackoutOverride(blackout) ?: data.blackout) + selected)
                                .distinct()
                                .sorted(),
                        )
                    },
                    today.year, today.monthValue - 1, today.dayOfMonth,
                ).show()
                Unit
            }
        }
        TextButton(openPicker, Modifier, enabled) { Text("Add date") }
        // current is a key, so each edit yields a new lambda that saves the list being shown.
        val save = remember(
            this, current, error, busy, loading, pending,
            viewerUserId, confirmation,
        ) {
            {
                // An exception from building the payload is caught and its message reported,
                // instead of escaping the click handler.
                runCatching { emailBlackoutPayload(current) }.fold({
                    propose(
                        busy, loading, pending, viewerUserId, confirmation,
                        "set_blackout", it,
                    )
                }, {
                    setError(error, it.message)
                })
                // Forces the lambda to return Unit whatever propose or setError return.
                Unit
            }
        }
        // List equality is element-wise and order-sensitive, so undoing all edits disables saving
        // again.
        FsButton(
            "Save blackout dates",
            save,
            enabled = enabled && current != data.blackout,
        )
    }
}
