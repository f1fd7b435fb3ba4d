/*
 * Ties an entity and action to a whole-day count and an on/off flag.
 */
package ch.forwardslash.android.data

data class RetentionRule(
    val entity: String,
    val action: String,
    val days: Int,
    val enabled: Boolean,
)
