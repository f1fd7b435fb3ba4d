/*
 * Pairs a list of ids with a separate total count.
 */
package ch.forwardslash.android.data

data class NativeFormCreationContext(val ids: List<String>, val total: Int)
