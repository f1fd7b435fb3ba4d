/*
 * Value holding a required id with nullable label and type.
 */
package ch.forwardslash.android.data

data class NativeOpportunityStatus(val id: String, val label: String?, val type: String?)
