/*
 * Turns a row into a no-argument click action that opens its record via onOpenRecord.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeSavedViewDefinition

internal class OpenRecordClick(
    private val idle: Boolean,
    private val current: NativeSavedViewDefinition?,
    private val onOpenRecord: (String?, String?, String?) -> Unit,
    private val row: Map<String, String>,
) : () -> Unit {
    override fun invoke() {
        openRecord()
    }

    private fun openRecord() {
        // Skipped unless idle with a current view; absent id or companyId keys pass null.
        if (idle) {
            current?.let { onOpenRecord(it.entity, row["id"], row["companyId"]) }
        }
    }
}
