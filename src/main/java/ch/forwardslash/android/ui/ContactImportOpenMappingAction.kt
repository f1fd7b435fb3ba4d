/*
 * Invoking it writes its fixed header into the shared openMapping state, replacing any header
 * stored there.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

private class ContactImportOpenMappingAction(
    private val header: String,
    private val openMapping: MutableState<String?>,
) {
    operator fun invoke() {
        openMapping.value = header
    }
}
