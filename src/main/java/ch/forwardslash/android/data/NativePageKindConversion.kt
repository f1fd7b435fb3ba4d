/*
 * Holds the block type and config JSON that a kind conversion produces.
 */
package ch.forwardslash.android.data

data class NativePageKindConversion(val type: String, val config: String)
