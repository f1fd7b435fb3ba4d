/*
 * Immutable report request: entity, fields, conditions, optional grouping, payload, and an
 * optional tree defaulting to null.
 */
package ch.forwardslash.android.data

data class NativeReportQuery(
    val entity: String,
    val fields: List<CrmReportField>,
    val conditions: List<CrmReportCondition>,
    val groupBy: String?,
    val payload: String,
    val tree: String? = null,
)
