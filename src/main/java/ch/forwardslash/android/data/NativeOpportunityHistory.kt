/*
 * Value holding a timestamp string with an optional summary and user id.
 */
package ch.forwardslash.android.data

data class NativeOpportunityHistory(val at: String, val summary: String?, val userId: String?)
