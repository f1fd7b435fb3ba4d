/*
 * Wraps form evidence with optional review and completion; source and ticket are read through from
 * proof.
 */
package ch.forwardslash.android.data

data class NativeFormRead(val proof: NativeFormEvidence, val review: NativePageWriteEvidence? = null, val completed: String? = null) {
    val source get() = proof.source
    val ticket get() = proof.ticket
}
