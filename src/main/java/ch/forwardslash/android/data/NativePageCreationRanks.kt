/*
 * Holds one inserted string with a string-to-string map named original.
 */
package ch.forwardslash.android.data

data class NativePageCreationRanks(val inserted: String, val original: Map<String, String>)
