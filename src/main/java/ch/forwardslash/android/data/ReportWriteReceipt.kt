/*
 * Report write outcome; the export result and the list id both default to null.
 */
package ch.forwardslash.android.data

data class ReportWriteReceipt(
    val export: CrmReportResult? = null,
    val listId: String? = null
)
