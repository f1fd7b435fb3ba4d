/*
 * Summarises one run over an entity: scanned, actioned, held and dsar counts as Longs, a dry-run
 * flag, and text timestamps where only finishedAt may be null.
 */
package ch.forwardslash.android.data

data class RetentionRun(
    val id: String,
    val entity: String,
    val status: String,
    val scanned: Long,
    val actioned: Long,
    val held: Long,
    val dsar: Long,
    val dryRun: Boolean,
    val startedAt: String,
    val finishedAt: String?,
)
