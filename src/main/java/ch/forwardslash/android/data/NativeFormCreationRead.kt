/*
 * Bundles an optional creation proof with optional review evidence and completion text.
 */
package ch.forwardslash.android.data

data class NativeFormCreationRead(val proof: NativeFormCreationEvidence?, val review: NativePageWriteEvidence? = null, val completed: String? = null)
