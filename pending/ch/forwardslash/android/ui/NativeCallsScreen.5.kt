/*
 * Helpers that read and write Compose state holders for a native-call screen, and convert the
 * draft's start instant to and from local wall-clock time. setDraftTime turns a picked local time
 * back into an instant, records or clears a time error, and replaces the draft only when that
 * conversion succeeds.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeCallCreateDraft
import ch.forwardslash.android.data.NativeCallDetail
import ch.forwardslash.android.data.NativeCallEvidence
import ch.forwardslash.android.data.NativeCallReview
import ch.forwardslash.android.data.taskDueAtInstant
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.Pair

/**
 * Reading value during composition subscribes the caller to later changes.
 */
private fun readText(value: MutableState<String>): String = value.value

// Falls back to the current local time when the draft start time cannot be parsed.
private fun localStartTime(
    draft: NativeCallCreateDraft,
    zoneId: ZoneId,
): LocalDateTime = runCatching {
    // Instant.parse accepts ISO-8601 UTC text, and the zone decides the wall-clock reading.
    Instant.parse(draft.startedAt).atZone(zoneId).toLocalDateTime()
}.getOrDefault(LocalDateTime.now())

private fun setDraftTime(
    zoneId: ZoneId?,
    setDraft: (NativeCallCreateDraft) -> Unit,
    draft: NativeCallCreateDraft,
    errorState: MutableState<String?>,
    value: LocalDateTime,
) {
    val instant = taskDueAtInstant(
        value = value,
        zoneId = zoneId!!,
    )
    // Null is treated as a local time skipped by a daylight-saving gap.
    if (instant == null) {
        setTimeError(errorState, "That local time does not exist because clocks move forward.")
    } else {
        setTimeError(errorState, null)
        // copy keeps every other draft field and swaps in the new instant string.
        setDraft(
            draft.copy(
                startedAt = instant,
            ),
        )
    }
}

private fun setReview(
    state: MutableState<NativeCallReview?>,
    value: NativeCallReview?,
) {
    // Assigning value notifies every composable that read this state.
    state.value = value
}

private fun setReviewPair(
    state: MutableState<Pair<NativeCallReview, NativeCallEvidence>?>,
    value: Pair<NativeCallReview, NativeCallEvidence>?,
) {
    state.value = value
}

internal fun setDetail(
    state: MutableState<NativeCallDetail?>,
    value: NativeCallDetail?,
) {
    state.value = value
}

private fun setEditText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setEditValue(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setTimeError(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}
