/*
 * Pairs a token key with a display label and its fallback text.
 */
package ch.forwardslash.android.data

data class PageMergeToken(
    val key: String,
    val label: String,
    val fallback: String
)
