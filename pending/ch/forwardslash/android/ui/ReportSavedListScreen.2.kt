/*
 * Reads and writes Compose `MutableState` holders for a saved-list report screen: nullable report,
 * evidence, text, agents and review values, several Boolean flags, a Long and an Int index. Each
 * helper works only on the holder passed in and keeps no state of its own. A read inside a
 * composable subscribes it to that holder, so a later write through the matching setter schedules
 * recomposition of those readers.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.CrmReportResult
import ch.forwardslash.android.data.SavedListAgent
import ch.forwardslash.android.data.SavedListOutgoingEvidence
import ch.forwardslash.android.data.SavedListOutgoingReview

// Helpers that read and write Compose state holders for the saved-list report screen.
private fun readReport(state: MutableState<CrmReportResult?>): CrmReportResult? {
    // Returns null whenever the holder has no report, so callers must handle that case.
    return state.value
}

internal fun readEvidence(state: MutableState<SavedListOutgoingEvidence?>): SavedListOutgoingEvidence? {
    return state.value
}

internal fun readText(state: MutableState<String?>): String? {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Assigning `value` is a snapshot write; composables that read this holder are invalidated and
 * recompose.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLabel(state: MutableState<String?>): String? {
    return state.value
}

private fun readTitle(state: MutableState<String?>): String? {
    return state.value
}

/**
 * A null list and an empty list are different results; callers see whichever the holder stores.
 */
private fun readAgents(state: MutableState<List<SavedListAgent>?>): List<SavedListAgent>? {
    return state.value
}

internal fun readReview(state: MutableState<SavedListOutgoingReview?>): SavedListOutgoingReview? {
    return state.value
}

private fun readFlagFourth(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlagFourth(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagFifth(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlagFifth(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readLong(state: MutableState<Long>): Long {
    return state.value
}

private fun writeLong(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun readIndex(state: MutableState<Int>): Int {
    return state.value
}

/**
 * Stores the index unchecked, so any caller using it to index a list must keep it within range.
 */
internal fun writeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readFlagSecond(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlagSecond(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlagThird(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlagThird(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Has the same body as `readReview`; both return the holder's current value, possibly null.
 */
internal fun readReviewSecond(state: MutableState<SavedListOutgoingReview?>): SavedListOutgoingReview? {
    return state.value
}
