/*
 * Holds one CSV row: text, optional priority and due strings, and tags.
 */
package ch.forwardslash.android.data

data class NativeBoardCsvRow(
    val text: String,
    val priority: String?,
    val due: String?,
    val tags: List<String>
)
