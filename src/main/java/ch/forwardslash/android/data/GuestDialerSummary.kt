/*
 * Counts of total and dialable entries, plus excluded counts keyed by string.
 */
package ch.forwardslash.android.data

data class GuestDialerSummary(
    val total: Long,
    val dialable: Long,
    val excluded: Map<String, Long>,
)
