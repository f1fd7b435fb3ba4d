/*
 * Immutable value for one call entry; most fields may be null, while id, the three flags and
 * version are always set.
 */
package ch.forwardslash.android.data

/**
 * Data class equality compares every field, version included, so records differing only in version
 * are unequal.
 */
data class InboxCallRecord(
    val id: String,
    val direction: String?,
    val fromNumber: String?,
    val toNumber: String?,
    val status: String?,
    val outcome: String?,
    val durationSec: Long?,
    val note: String?,
    val startedAt: String?,
    val endedAt: String?,
    val dryRun: Boolean,
    val hasRecording: Boolean,
    val hasTranscript: Boolean,
    val company: InboxRecordRef?,
    val contact: InboxRecordRef?,
    val user: InboxRecordRef?,
    val version: Long,
)
