/*
 * One allowed value of a report field, with its label.
 */
package ch.forwardslash.android.data

data class CrmReportOption(val value: String, val label: String)
