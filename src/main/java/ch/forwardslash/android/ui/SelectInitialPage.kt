/*
 * Applies a requested starting page: a null id or the page already selected changes nothing;
 * otherwise it selects the page and drops any edit or delete confirmation.
 */
package ch.forwardslash.android.ui

internal fun selectStartingPageIfNeeded(
    startingPageId: String?,
    selectedId: androidx.compose.runtime.MutableState<String?>,
    editing: androidx.compose.runtime.MutableState<String?>,
    confirmDelete: androidx.compose.runtime.MutableState<Boolean>,
) {
    val startingId = startingPageId ?: return
    if (startingId == selectedId.value) return
    selectedId.value = startingId
    editing.value = null
    confirmDelete.value = false
}
