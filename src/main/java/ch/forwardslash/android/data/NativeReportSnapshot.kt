/*
 * Report result holding a total count, groups, and first-page identifiers.
 */
package ch.forwardslash.android.data

data class NativeReportSnapshot(
    val total: Int,
    val groups: List<CrmReportGroup>,
    val firstPageIds: List<String>,
)
