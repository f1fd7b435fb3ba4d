/*
 * Turns a date picker dialog's callback into a call to onDatePicked, passing along the draft,
 * error and revision state and the zone, time and millis values captured when the listener is
 * built.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.content.Context
import android.widget.DatePicker
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardTaskCreateDraft
import java.time.ZoneId
import java.time.ZonedDateTime

private class NativeBoardTaskDateSetListener(
    private val time: ZonedDateTime,
    private val context: Context,
    private val active: () -> Boolean,
    private val millis: Long,
    private val revision: MutableState<Long>,
    private val zone: ZoneId,
    private val draft: MutableState<NativeBoardTaskCreateDraft>,
    private val error: MutableState<String>,
    private val onChange: (NativeBoardTaskCreateDraft) -> Unit,
) : DatePickerDialog.OnDateSetListener {
    /**
     * Year, month and day are forwarded unchanged, so Android's zero-based month (March arrives as
     * 2) reaches onDatePicked as is.
     */
    override fun onDateSet(picker: DatePicker, year: Int, month: Int, dayOfMonth: Int) =
        onDatePicked(
            time, context, active, millis, revision, zone,
            draft, error, onChange, picker, year, month, dayOfMonth,
        )
}
