/*
 * Wraps the parsed search items in the order the parser added them.
 */
package ch.forwardslash.android.data

data class CrmSearchResults(
    val items: List<CrmSearchItem>,
)
