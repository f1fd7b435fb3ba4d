package ch.forwardslash.android.data

/**
 * Holds a report's total, groups, rows, optional CSV and job id; nextCursor defaults to null.
 */
data class CrmReportResult(
    val total: Int,
    val groups: List<CrmReportGroup>,
    val rows: List<Map<String, String>>,
    val csv: String?,
    val rowCount: Int,
    val jobId: String?,
    val nextCursor: String? = null
)
