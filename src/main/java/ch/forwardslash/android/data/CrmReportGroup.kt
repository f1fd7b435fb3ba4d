/*
 * Pairs a report group key with its count of matching entries.
 */
package ch.forwardslash.android.data

data class CrmReportGroup(val key: String, val count: Int)
