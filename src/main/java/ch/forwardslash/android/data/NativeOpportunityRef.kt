/*
 * Value of a required id with an optional, nullable name.
 */
package ch.forwardslash.android.data

data class NativeOpportunityRef(val id: String, val name: String?)
