/*
 * Describes one call: id, version and the dryRun, recording and transcript flags are always
 * present, the other fields may be null, and company, contact and user are NativeCallRef values.
 */
package ch.forwardslash.android.data

data class NativeCallDetail(
    val id: String,
    val version: Int,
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
    val company: NativeCallRef?,
    val contact: NativeCallRef?,
    val user: NativeCallRef?,
)
