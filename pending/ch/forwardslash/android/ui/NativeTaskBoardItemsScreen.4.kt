/*
 * Provides the state plumbing for a task editor screen. Small helpers read and write Compose
 * MutableState holders, and the tag and due-date edit paths all end in applyEditor. The Long in
 * pickerRequestId works as a generation counter: pickDue and every applied edit increment it, so
 * dialog callbacks holding an older id can be rejected by isPickerCurrent. Every mutation first
 * checks isAlive. applyEditor writes the editor state before it clears the error and notifies
 * onEditorChanged.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardTaskEditor
import ch.forwardslash.android.data.NativeBoardTaskReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.currentNativeMeetingActionPicker
import ch.forwardslash.android.data.taskDueAtInstant
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.Pair

fun readEditor(
    state: MutableState<NativeBoardTaskEditor>,
): NativeBoardTaskEditor = state.value

private fun readDueMillis(
    state: MutableState<Long>,
): Long = state.value

private fun readError(
    state: MutableState<String?>,
): String? = state.value

private fun readTags(
    state: MutableState<List<Pair<String, String>>>,
): List<Pair<String, String>> = state.value

private fun setText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun writeDueMillis(
    state: MutableState<Long>,
    value: Long,
) {
    state.value = value
}

private fun writeEditor(
    state: MutableState<NativeBoardTaskEditor>,
    value: NativeBoardTaskEditor,
) {
    state.value = value
}

private fun setError(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setTags(
    state: MutableState<List<Pair<String, String>>>,
    value: List<Pair<String, String>>,
) {
    state.value = value
}

/**
 * Combines the owner lifetime check with currentNativeMeetingActionPicker, passing the latest
 * counter value and the id captured when the pick started.
 */
private fun isPickerCurrent(
    isAlive: () -> Boolean,
    requestId: Long,
    requestState: MutableState<Long>,
): Boolean = isAlive() && currentNativeMeetingActionPicker(readDueMillis(requestState), requestId, true)

private fun applyEditor(
    isAlive: () -> Boolean,
    onEditorChanged: (NativeBoardTaskEditor) -> Unit,
    pickerRequestId: MutableState<Long>,
    editorState: MutableState<NativeBoardTaskEditor>,
    startError: MutableState<String?>,
    next: NativeBoardTaskEditor,
) {
    if (!isAlive()) return
    // Incrementing the counter here means that any date or time dialog still open from an earlier
    // pickDue holds an id behind the counter once this edit lands.
    writeDueMillis(pickerRequestId, readDueMillis(pickerRequestId) + 1)
    writeEditor(editorState, next)
    // A successful edit clears any earlier message, such as the nonexistent-time error set by
    // pickDue.
    setError(startError, null)
    onEditorChanged(next)
}

private fun applyTags(
    isAlive: () -> Boolean,
    tagState: MutableState<List<Pair<String, String>>>,
    editorState: MutableState<NativeBoardTaskEditor>,
    onEditorChanged: (NativeBoardTaskEditor) -> Unit,
    pickerRequestId: MutableState<Long>,
    startError: MutableState<String?>,
    next: List<Pair<String, String>>,
) {
    if (!isAlive()) return
    // The pair list keeps the keys used for lookup and moves, while the editor receives only the
    // second element of each pair, in list order.
    setTags(tagState, next)
    val editor = readEditor(editorState)
    applyEditor(
        isAlive = isAlive,
        onEditorChanged = onEditorChanged,
        pickerRequestId = pickerRequestId,
        editorState = editorState,
        startError = startError,
        next = editor.copy(tags = next.map { (_, tag) -> tag }),
    )
}

private fun moveTag(
    isAlive: () -> Boolean,
    tagState: MutableState<List<Pair<String, String>>>,
    editorState: MutableState<NativeBoardTaskEditor>,
    onEditorChanged: (NativeBoardTaskEditor) -> Unit,
    pickerRequestId: MutableState<Long>,
    startError: MutableState<String?>,
    key: String,
    delta: Int,
) {
    if (!isAlive()) return
    // Finds the position by key, so if keys repeat only the first match moves.
    val from = readTags(tagState).indexOfFirst { (tagKey, _) -> tagKey == key }
    val to = from + delta
    // Out-of-range moves do nothing. With tags a,b,c, moving a by -1 gives to = -1 and returns.
    // Moving c by -1 gives from 2 and to 1, which yields a,c,b. A missing key gives from = -1 and
    // also returns.
    if (from < 0 || to < 0 || to >= readTags(tagState).size) return
    val next = readTags(tagState).toMutableList()
    val item = next.removeAt(from)
    next.add(to, item)
    applyTags(
        isAlive = isAlive,
        tagState = tagState,
        editorState = editorState,
        onEditorChanged = onEditorChanged,
        pickerRequestId = pickerRequestId,
        startError = startError,
        next = next,
    )
}

fun pickDue(
    context: Context,
    pickerRequestId: MutableState<Long>,
    editorState: MutableState<NativeBoardTaskEditor>,
    isAlive: () -> Boolean,
    startError: MutableState<String?>,
    onEditorChanged: (NativeBoardTaskEditor) -> Unit,
) {
    // Bumping the counter before reading it gives this pick a fresh id, so dialogs left from an
    // earlier pick no longer match.
    writeDueMillis(pickerRequestId, readDueMillis(pickerRequestId) + 1)
    val requestId = readDueMillis(pickerRequestId)

    val zone = ZoneId.systemDefault()
    val currentDue: ZonedDateTime? =
        try {
            // An absent due value, or one that Instant.parse rejects, falls back to null, and the
            // date dialog then opens on today.
            readEditor(editorState).value?.let { value ->
                Instant.parse(value).atZone(zone)
            }
        } catch (_: Throwable) {
            null
        }
    val today = LocalDate.now(zone)

    // The task may close or another pick may start while the dialogs are open. Recheck both
    // the owner lifetime and this latest selection before every dialog callback mutates or
    // reports against editor state.
    DatePickerDialog(
        context,
        { _, year, month, day ->
            if (!isPickerCurrent(isAlive, requestId, pickerRequestId)) return@DatePickerDialog

            // DatePickerDialog months are zero-based, so 0 for January becomes 1 here. This
            // matches the minus one applied to the initial month below.
            val selectedDate = LocalDate.of(year, month + 1, day)
            val existingTime = currentDue?.toLocalTime()
            // Keeps the time of the current due when there is one, and otherwise starts the time
            // dialog at 09:00.
            val selectedTime = existingTime ?: LocalTime.of(9, 0)
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    if (!isPickerCurrent(isAlive, requestId, pickerRequestId)) return@TimePickerDialog
                    val due = selectedDate.atTime(hour, minute)
                    val instant = taskDueAtInstant(due, zone)
                    // A null instant is reported as a nonexistent local time. The editor and the
                    // counter stay unchanged, so a new pickDue can try again.
                    if (instant == null) {
                        setError(startError, "That local time does not exist because clocks move forward.")
                    } else {
                        val editor = readEditor(editorState)
                        // Passes clearDue = false together with the new due. applyEditor then
                        // bumps the counter again, so this pick's id is used up.
                        applyEditor(
                            isAlive = isAlive,
                            onEditorChanged = onEditorChanged,
                            pickerRequestId = pickerRequestId,
                            editorState = editorState,
                            startError = startError,
                            next = editor.copy(due = instant, clearDue = false),
                        )
                    }
                },
                selectedTime.hour,
                selectedTime.minute,
                DateFormat.is24HourFormat(context),
            ).show()
        },
        currentDue?.year ?: today.year,
        (currentDue?.monthValue ?: today.monthValue) - 1,
        currentDue?.dayOfMonth ?: today.dayOfMonth,
    ).show()
}

fun setReview(
    state: MutableState<NativeBoardTaskReview?>,
    review: NativeBoardTaskReview?,
) {
    state.value = review
}

/**
 * Stores a review together with its snapshot, or clears both at once when given null.
 */
fun setReviewPair(
    state: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
    review: Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?,
) {
    state.value = review
}
