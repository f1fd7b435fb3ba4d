/*
 * Holds suppression entries together with Long counts and a limited flag.
 */
package ch.forwardslash.android.data

data class SuppressionRegister(
    val items: List<SuppressionEntry>,
    val outstanding: Long,
    val completed: Long,
    val filtered: Long,
    val limited: Boolean,
)
