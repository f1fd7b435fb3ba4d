/*
 * A report filter of field, operator and value, with optional kind.
 */
package ch.forwardslash.android.data

data class CrmReportCondition(val field: String, val op: String, val value: String = "", val kind: String? = null)
