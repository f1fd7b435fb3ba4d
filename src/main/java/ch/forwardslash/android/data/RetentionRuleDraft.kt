/*
 * Mirrors RetentionRule field for field, except that days is a String instead of an Int.
 */
package ch.forwardslash.android.data

data class RetentionRuleDraft(
    val entity: String,
    val action: String,
    /** Days as unparsed text. */
    val days: String,
    val enabled: Boolean,
)
