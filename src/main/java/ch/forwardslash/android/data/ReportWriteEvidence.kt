/*
 * Groups a query with its fields, optional result, integer status and saved list definitions.
 */
package ch.forwardslash.android.data

data class ReportWriteEvidence(
    val query: String,
    val fields: List<CrmReportField>,
    val result: CrmReportResult?,
    val status: Int,
    val lists: List<NativeSavedViewDefinition>
)
