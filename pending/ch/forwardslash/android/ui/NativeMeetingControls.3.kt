/*
 * Helpers for a meeting editing screen that read and write Compose MutableState holders and run a
 * two-step native date-then-time picker. Draft updates run a caller-supplied guard, then bump a
 * revision counter before storing and publishing the new draft. pickDateTime records that counter
 * when it opens and checks it again in each dialog callback, so a pick made after the draft moved
 * on is dropped.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeMeetingEditDraft
import ch.forwardslash.android.data.NativeMeetingEvidence
import ch.forwardslash.android.data.NativeMeetingOutcomeDraft
import ch.forwardslash.android.data.NativeMeetingReview
import ch.forwardslash.android.data.currentNativeMeetingActionPicker
import ch.forwardslash.android.data.taskDueAtInstant
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

fun readEditDraft(state: MutableState<NativeMeetingEditDraft>) = state.value

fun readOutcomeDraft(state: MutableState<NativeMeetingOutcomeDraft>) = state.value

private fun readText(state: MutableState<String>) = state.value

private fun readRevision(state: MutableState<Long>) = state.value

/**
 * Does nothing when apply returns false. Otherwise the revision is bumped before the store and the
 * callback, so a picker that captured the earlier number sees a different value once the new draft
 * is visible.
 */
private fun updateEditDraft(
    apply: () -> Boolean,
    onDraftChange: (NativeMeetingEditDraft) -> Unit,
    draftRevision: MutableState<Long>,
    draft: MutableState<NativeMeetingEditDraft>,
    value: NativeMeetingEditDraft,
) {
    if (apply()) {
        draftRevision.value += 1
        draft.value = value
        onDraftChange(value)
    }
}

/**
 * Same guard, bump, store and notify order as updateEditDraft, applied to outcome drafts.
 */
private fun updateOutcomeDraft(
    apply: () -> Boolean,
    onDraftChange: (NativeMeetingOutcomeDraft) -> Unit,
    draftRevision: MutableState<Long>,
    draft: MutableState<NativeMeetingOutcomeDraft>,
    value: NativeMeetingOutcomeDraft,
) {
    if (apply()) {
        draftRevision.value += 1
        draft.value = value
        onDraftChange(value)
    }
}

private fun pickDateTime(
    context: Context,
    text: String,
    zone: ZoneId,
    open: () -> Boolean,
    draftRevision: MutableState<Long>,
    onError: MutableState<String>,
    onPicked: (String) -> Unit,
) {
    // This is the revision at open time. Both dialog callbacks pass it, together with the live
    // revision and open(), to currentNativeMeetingActionPicker.
    val revision = readRevision(draftRevision)
    val parsed = runCatching { Instant.parse(text).atZone(zone) }
    // If the text is not an ISO-8601 instant, for example when it is empty, the dialogs start at
    // the current time in the zone.
    val initial = parsed.getOrElse { Instant.now().atZone(zone) }
    DatePickerDialog(
        context,
        { _, year, month, day ->
            if (!currentNativeMeetingActionPicker(readRevision(draftRevision), revision, open())) return@DatePickerDialog
            // DatePickerDialog months are zero-based, so March arrives as 2 and becomes 3 here.
            // The initial month below undoes this with monthValue - 1.
            val date = LocalDate.of(year, month + 1, day)
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    if (!currentNativeMeetingActionPicker(readRevision(draftRevision), revision, open())) return@TimePickerDialog
                    val dateTime = LocalDateTime.of(date, LocalTime.of(hour, minute))
                    // A null result is reported as a local time that does not exist in the zone,
                    // such as one skipped by a daylight-saving jump. Otherwise the resulting
                    // string goes to onPicked.
                    val instant = taskDueAtInstant(dateTime, zone)
                    if (instant == null) onError.value = "This local time does not exist in ${zone.id}."
                    else onPicked(instant)
                },
                initial.hour,
                initial.minute,
                DateFormat.is24HourFormat(context),
            ).show()
        },
        initial.year,
        initial.monthValue - 1,
        initial.dayOfMonth,
    ).show()
}

private fun setReview(state: MutableState<NativeMeetingReview?>, value: NativeMeetingReview?) {
    state.value = value
}

/**
 * Passing null clears the review and evidence pair together.
 */
private fun setReviewPair(state: MutableState<Pair<NativeMeetingReview, NativeMeetingEvidence>?>, value: Pair<NativeMeetingReview, NativeMeetingEvidence>?) {
    state.value = value
}

fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditDraft(state: MutableState<NativeMeetingEditDraft>, value: NativeMeetingEditDraft) {
    state.value = value
}

private fun setOutcomeDraft(state: MutableState<NativeMeetingOutcomeDraft>, value: NativeMeetingOutcomeDraft) {
    state.value = value
}

private fun setError(state: MutableState<String>, value: String) {
    state.value = value
}
