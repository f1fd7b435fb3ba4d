/*
 * Bundles a ReportWriteCommand with a Long generation into one value-compared record.
 */
package ch.forwardslash.android.data

data class ReportWriteReview(val command: ReportWriteCommand, val generation: Long)
