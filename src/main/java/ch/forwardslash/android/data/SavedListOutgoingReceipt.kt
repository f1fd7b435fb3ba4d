/*
 * Defaults let a bare receipt hold no export, enrollment or ids.
 */
package ch.forwardslash.android.data

data class SavedListOutgoingReceipt(
    val export: CrmReportResult? = null,
    val enrollment: ListEnrollmentResult? = null,
    val enrollmentIds: List<String> = emptyList()
)
